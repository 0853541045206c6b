/*
 * Shows a small bar on one screen edge as an overlay window and forwards every touch on it to a
 * listener. Its edge, size, color and opacity are read from the TouchRepository each time the
 * window settings are built, so calling updateView after changing settings reapplies them. The
 * view is inflated once on the first attach and reused from then on, and updateView expects
 * attachToWindowManager to have run first. removeItSelf detaches the window, while
 * hideContainerView and showContainerView only toggle visibility.
 */
package com.drarovex.koreatech.tools.controlcenter.customviews;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.drarovex.koreatech.tools.controlcenter.R;

public class CustomHandlerWrapper extends BaseContainerView {

    private Context mContext;
    private WindowManager mWindowManager;
    private View mContainer;

    private WindowManager.LayoutParams mIconParams;
    private ContainerViewClickListener mListener;
    private TouchRepository mRepository;

    public CustomHandlerWrapper(Context context, WindowManager windowManager, TouchRepository repository, ContainerViewClickListener listener) {
        mContext = context;
        mWindowManager = windowManager;
        mRepository = repository;
        mListener = listener;
    }

    private final long PERFORM_CLICK_TIME = 200;
    private View.OnTouchListener mHandlerOnTouchListener = new View.OnTouchListener() {
        private int initialX;
        private int initialY;
        private float initialTouchX;
        private float initialTouchY;

        private long actionDownTime = 0;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The event is consumed only when a listener is set; returning false with no listener
            // lets the touch go unhandled.
            if (mListener != null) {
                mListener.onHandlerTouchCallback(event);
                return true;
            }
            return false;
        }
    };

    /**
     * Builds the window settings for the stored edge and restyles the inner view to match, so it
     * needs mContainer to be inflated. The 40-pixel margin adds a strip on the screen-facing side
     * that is not covered by the bar but still receives touches: with the default width 12 and
     * height 368 on the right edge, the window is 52 by 368 and the bar fills the outer 12.
     */
    private WindowManager.LayoutParams setUpHandlerAppearance() {
        final WindowManager.LayoutParams params = initContainerViewBaseLLP();

        int gesture_location = mRepository.getGestureLocation();

        // 0 = right edge, 1 = left edge, anything else = bottom edge
        if (gesture_location == 0) {
            params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            mContainer.findViewById(R.id.actualView).setBackground(mContext.getResources().getDrawable(R.drawable.cc_bar_right));

            RelativeLayout.LayoutParams relative_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            relative_params.setMargins(40, 0, 0, 0);
            mContainer.findViewById(R.id.actualView).setLayoutParams(relative_params);


            params.width = mRepository.getGestureWidth() + 40;
            params.height = mRepository.getGestureHeight();
        } else if (gesture_location == 1) {
            params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
            mContainer.findViewById(R.id.actualView).setBackground(mContext.getResources().getDrawable(R.drawable.cc_bar_left));

            RelativeLayout.LayoutParams relative_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            relative_params.setMargins(0, 0, 40, 0);
            mContainer.findViewById(R.id.actualView).setLayoutParams(relative_params);

            params.width = mRepository.getGestureWidth() + 40;
            params.height = mRepository.getGestureHeight();
        } else {
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            mContainer.findViewById(R.id.actualView).setBackground(mContext.getResources().getDrawable(R.drawable.cc_bar_bottom));

            RelativeLayout.LayoutParams relative_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            relative_params.setMargins(0, 40, 0, 0);
            mContainer.findViewById(R.id.actualView).setLayoutParams(relative_params);


            // For the bottom edge, stored width and height are swapped so the bar lies flat: the
            // defaults give a window 368 wide and 52 tall.
            params.height = mRepository.getGestureWidth() + 40;
            params.width = mRepository.getGestureHeight();
        }

        // Runs after the background is set, because it recolors that newly assigned drawable.
        setupColorTransparencyHandler(mContainer.findViewById(R.id.actualView));

        return params;
    }

    private void setupColorTransparencyHandler(View view) {
        // The cast needs the edge drawables to be GradientDrawable shapes; any other drawable type
        // throws ClassCastException.
        GradientDrawable background = (GradientDrawable) view.getBackground();
        background.setColor(mRepository.getGestureColor());

        // Stored transparency is read as a percentage, so the default 68 becomes alpha 0.68.
        view.setAlpha(mRepository.getGestureTransparent() / 100f);
    }

    @Override
    public void attachToWindowManager() {
        // Inflated only once, so attaching again after removeItSelf reuses the same view and its
        // state.
        if (mContainer == null) {
            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mContainer = layoutInflater.inflate(R.layout.control_handler, null);
        }

        mContainer.setOnTouchListener(mHandlerOnTouchListener);

        // Any failure from addView is swallowed, so the bar simply does not appear.
        try {
            mWindowManager.addView(mContainer, setUpHandlerAppearance());
        } catch (Exception ignored) {
            // Including view already added exception
        }
    }

    public View getmContainer() {
        return mContainer;
    }

    public void hideContainerView() {
        if (mContainer != null)
            mContainer.setVisibility(View.INVISIBLE);
    }

    @Override
    public void removeItSelf() {
        // A null window token means the view is not attached, so removal is skipped instead of
        // letting removeView throw.
        if (mContainer != null && mContainer.getWindowToken() != null)
            mWindowManager.removeView(mContainer);

    }

    public void showContainerView() {
        if (mContainer != null)
            mContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void updateView() {
        // Skips the relayout when the view is not attached, since updateViewLayout throws for a
        // view the window manager does not hold.
        if (mContainer.getWindowToken() == null)
            return;
        mWindowManager.updateViewLayout(mContainer, setUpHandlerAppearance());
    }

    /**
     * Receives each raw MotionEvent from the bar, so the implementer does its own gesture
     * detection.
     */
    public interface ContainerViewClickListener {
        void onHandlerTouchCallback(MotionEvent event);
    }
}
