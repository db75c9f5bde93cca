package general;

import androidx.fragment.app.Fragment;

import exceptions.ExceptionManager;

/**
 * Base of the drawer screens; toasts are shown through the host ActivityBase.
 */
public class FragmentBase extends Fragment
{
    protected void ShowToast(String message, ActivityBase.ToastType type)
    {
        try
        {
            ((ActivityBase) getActivity()).ShowToast(message, type);
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "ShowToast");
        }
    }
}
