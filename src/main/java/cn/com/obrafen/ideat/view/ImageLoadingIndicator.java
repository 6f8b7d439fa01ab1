/*
 * An image view that shows a loading icon and spins it about its centre. startIndicating makes the
 * view visible and starts an endless rotation, and stopIndicating ends the rotation and removes
 * the view from layout.
 */
package cn.com.obrafen.ideat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import cn.com.obrafen.ideat.R;

/**
 * R.drawable.ic_loading_indicator, turning while something loads.
 */
public class ImageLoadingIndicator extends ImageView {

    public ImageLoadingIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageResource(R.drawable.ic_loading_indicator);
    }

    public void startIndicating() {
        setVisibility(View.VISIBLE);
        // The rotation pivots at half the view's own width and height and turns once per second at
        // constant speed until cleared.
        RotateAnimation rotation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotation.setDuration(1000);
        rotation.setRepeatCount(Animation.INFINITE);
        rotation.setInterpolator(new LinearInterpolator());
        startAnimation(rotation);
    }

    public void stopIndicating() {
        clearAnimation();
        setVisibility(View.GONE);
    }
}
