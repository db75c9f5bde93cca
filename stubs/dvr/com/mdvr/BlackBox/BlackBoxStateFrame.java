// Stand-in for the in-vehicle video-recorder SDK (a device): not the real library.
package com.mdvr.BlackBox;

public class BlackBoxStateFrame
{
}
