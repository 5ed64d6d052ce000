package cn.solvodor.indroidsync.view;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.nineoldandroids.view.ViewHelper;

public class ZoomOutPageTransformer implements ViewPager.PageTransformer {

    private static float MIN_SCALE = 0.93f;
    private static float MIN_ALPHA = 0.1f;
    private static float SCALE = 2.0f;

    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();
        int pageHeight = view.getHeight();

        if (position < -1) { // [-Infinity,-1)
            // This page is way off-screen to the left.
            ViewHelper.setAlpha(view, 0);

        } else if (position <= 1) { // [-1,1]
            // Modify the default slide transition to shrink the page as well
            float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position)*(1 - MIN_SCALE)*SCALE);
            // Margin is 0 at the centre, peaks at |position| 0.5 and returns to 0 at ±1. For a
            // 400px page the peak is 400*1*0.07/4 = 7px. Scale also reaches MIN_SCALE at 0.5.
            float horzMargin = pageWidth*(1 - Math.abs(1 - Math.abs(position)*SCALE))*(1 - MIN_SCALE)/2/2;
            // Left pages shift right and right pages shift left, so both move inward.
            if (position <= 0) {
                ViewHelper.setTranslationX(view, horzMargin);
            } else {
                ViewHelper.setTranslationX(view, -horzMargin);
            }

            // Scale the page down (between MIN_SCALE and 1)
            ViewHelper.setPivotX(view, pageWidth/2);
            ViewHelper.setPivotY(view, pageHeight/2);
            ViewHelper.setScaleX(view, scaleFactor);
            ViewHelper.setScaleY(view, scaleFactor);

            // Fade the page relative to its position.
            float alpha = Math.max(MIN_ALPHA, 1 - Math.abs(position)*(1 - MIN_ALPHA));
            ViewHelper.setAlpha(view, alpha);

        } else { // (1,+Infinity]
            // This page is way off-screen to the right.
            ViewHelper.setAlpha(view, 0);
        }
    }
}
