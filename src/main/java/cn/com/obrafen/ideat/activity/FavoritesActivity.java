package cn.com.obrafen.ideat.activity;

import android.os.Bundle;
import android.view.View;

import cn.com.obrafen.ideat.R;

/**
 * The favourites page: a web page screen whose navigation bar has a close button.
 */
public class FavoritesActivity extends WebViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.ic_navbar_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected int layoutResourceId() {
        return R.layout.activity_favorites;
    }
}
