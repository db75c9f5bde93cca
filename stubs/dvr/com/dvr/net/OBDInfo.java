// Stand-in for the in-vehicle video-recorder SDK (a device): not the real library.
package com.dvr.net;

public class OBDInfo
{
}
