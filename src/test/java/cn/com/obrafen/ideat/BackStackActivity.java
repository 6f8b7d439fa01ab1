package cn.com.obrafen.ideat;

import android.app.Activity;
import android.app.FragmentManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Robolectric's activity, whose back key first pops the page stack as Android does, then finishes. */
@Implements(Activity.class)
public class BackStackActivity extends ShadowActivity {
    @Implementation
    @Override
    protected void onBackPressed() {
        FragmentManager pages = realActivity.getFragmentManager();
        if (pages.isStateSaved() || !pages.popBackStackImmediate()) {
            super.onBackPressed();
        }
    }
}
