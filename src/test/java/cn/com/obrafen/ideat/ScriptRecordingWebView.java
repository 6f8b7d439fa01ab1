package cn.com.obrafen.ideat;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's web view, keeping every script run and url loaded, not only the last. */
@Implements(WebView.class)
public class ScriptRecordingWebView extends ShadowWebView {
    /** Every load of every web view, as "id name: url", hidden ones included. */
    public static final List<String> LOADS = Collections.synchronizedList(new ArrayList<String>());
    @RealObject
    private WebView mRealView;
    public final List<String> scripts = new ArrayList<String>();
    public final List<String> loads = new ArrayList<String>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        loads.add(url);
        int id = mRealView.getId();
        LOADS.add((id >>> 24 == 0x7f ? mRealView.getResources().getResourceEntryName(id) : "web view") + ": " + url);
        super.loadUrl(url);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }
}
