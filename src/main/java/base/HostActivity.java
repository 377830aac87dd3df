package base;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

//base activity of the app's screens
public class HostActivity extends AppCompatActivity {

    //the toolbar set as action bar, null before one is set
    public ActionBar getHostActionBar() {
        return getSupportActionBar();
    }
}
