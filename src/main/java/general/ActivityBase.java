package general;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import exceptions.ExceptionManager;

import tracking.solutions.tsofleetbase.R;

import utilities.Utilities;

/**
 * Base of the app's activities: toasts, the framework action bar's title and colour, and the
 * shared busy dialog.
 */
public class ActivityBase extends FragmentActivity
{
    protected ProgressDialog progressDialog;

    public enum ToastType
    {
        Succeed,
        Warning,
        Error
    }

    /**
     * Shows a long custom-layout toast, centred vertically, with an icon chosen by type. Failures
     * are published, not thrown.
     */
    public void ShowToast(String message, ToastType type)
    {
        try
        {
            View layout = getLayoutInflater().inflate(R.layout.toast_layuot,
                    (ViewGroup) findViewById(R.id.toast_layout_root));
            TextView text = (TextView) layout.findViewById(R.id.toast_text);
            text.setText(message);

            ImageView imageView = (ImageView) layout.findViewById(R.id.toast_icon);
            switch (type)
            {
                case Error:
                    imageView.setImageResource(R.drawable.error_toast);
                    break;
                case Succeed:
                    imageView.setImageResource(R.drawable.succeed_toast);
                    break;
                case Warning:
                    imageView.setImageResource(R.drawable.warning_toast);
                    break;
            }
            Toast toast = new Toast(getApplicationContext());
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "ShowToast");
        }
    }

    /**
     * Sets the action bar title and makes the home button an "up" button with the given icon.
     * The third argument is always false at the call sites and has no effect.
     */
    public void SetTitle(String title, int homeIconResId, boolean flag3, boolean showLogo)
    {
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle(title);
            actionBar.setHomeAsUpIndicator(homeIconResId);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(showLogo);
        }
    }

    /**
     * Colours the action bar and the status bar with the colour resource.
     */
    protected void ToolbarColor(int colorResId)
    {
        int color = Utilities.GetColor(this, colorResId);
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
        {
            actionBar.setBackgroundDrawable(new ColorDrawable(color));
        }
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(color);
    }
}
