/*
 * Places one ImageView per configured image in a container, then moves each visible one to its
 * configured pose once the container has been laid out. start() builds the views in the same order
 * as config.images and registers layoutListener. On the first global layout, the listener reads
 * the screen size and unregisters itself. It then pairs views with images by position and calls
 * applyAnimation with delta 1, which jumps each view to its pose with zero duration. Finally it
 * reports onFinished with success true and calls run(); an exception in start() is reported as
 * onFinished with false instead.
 */
package com.solsatra.android.ANMP.Gloft5DHM.installer.UI;

import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.LinkedList;
import java.util.ListIterator;

public class ImageLayoutAnimator implements Runnable {
    protected Activity activity = null;

    protected ImageSlider config = null;

    protected ViewGroup container = null;

    /**
     * Set from the display metrics on the first global layout; it is zero before that, so
     * translations applied earlier move nothing.
     */
    protected int screenWidth;

    protected int screenHeight;

    protected CompletionListener listener = null;

    /**
     * Holds this instance for the anonymous listener, where the keyword this names the listener
     * rather than the animator.
     */
    protected final ImageLayoutAnimator self;

    /**
     * Kept in the same order as config.images, because onGlobalLayout pairs each view with its
     * image by position.
     */
    protected LinkedList<ImageView> imageViews = null;

    public ImageLayoutAnimator(Activity _activity, ViewGroup _container, ImageSlider _config, CompletionListener _listener) {
        this.activity = _activity;
        this.container = _container;
        this.config = _config;
        this.listener = _listener;
        this.imageViews = new LinkedList<ImageView>();
        this.self = this;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void run() {
    }

    public void onShown() {
    }

    public void onHidden() {

    }

    public void onReset() {

    }

    /**
     * Removes itself on its first call, so later layouts of the container do not reapply the
     * poses.
     */
    protected final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            DisplayMetrics metrics = new DisplayMetrics();

            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            screenWidth = metrics.widthPixels;

            screenHeight = metrics.heightPixels;

            // removeOnGlobalLayoutListener exists from API 16; older releases only offer the
            // deprecated removeGlobalOnLayoutListener.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if (container != null) {
                    container.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                }
            } else {
                if (container != null) {
                    container.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
                }
            }

            ListIterator<ImageView>imageViewIterator = imageViews.listIterator();

            ListIterator<ImageObject> imageIterator = config.images.listIterator();

            // Stops at whichever list ends first; images with visible false get no animation and
            // keep their default top-left placement.
            while(imageViewIterator.hasNext() && imageIterator.hasNext())
            {
                ImageView imageView = imageViewIterator.next();

                ImageObject image = imageIterator.next();

                if(image.visible) {
                    applyAnimation(imageView, image.animation, 1);
                }
            }

            if(listener != null) {
                listener.onFinished(self, true);
            }

            self.run();
        }
    };

    /**
     * Every part whose has-flag is set is queued on one ViewPropertyAnimator, multiplied by delta,
     * and parts left unflagged keep the view's current value. For example, with delta 1 a scaleX
     * of 2 gives scaleX(2), and a translation x of 0.5 on a 1080-pixel-wide screen gives
     * translationX(540); with delta 0.5 they become 1 and 270.
     */
    public void applyAnimation(ImageView imageView, AnimationObject animation, float delta) {
        ViewPropertyAnimator animator = imageView.animate();

        // alphaBy and alpha are each queued when their value is set; both may apply together.
        if(animation.hasAlpha==true) {
            if(animation.alpha.hasByValue==true) {
                animator.alphaBy(delta * animation.alpha.byValue);
            }
            if(animation.alpha.hasToValue==true) {
                animator.alpha(delta * animation.alpha.toValue);
            }
        }

        if(animation.hasInterpolator==true) {
            animator.setInterpolator(animation.interpolator);
        }

        if(animation.hasScale==true) {
            if(animation.scale.hasScaleX==true) {
                animator.scaleX(animation.scale.getScaleX()*delta);
            }
            if(animation.scale.hasScaleY==true) {
                animator.scaleY(animation.scale.getScaleY()*delta);
            }
            if(animation.scale.hasDeltaScaleX==true) {
                animator.scaleXBy(animation.scale.getDeltaScaleX()*delta);
            }
            if(animation.scale.hasDeltaScaleY==true) {
                animator.scaleYBy(animation.scale.getDeltaScaleY()*delta);
            }
        }

        // rotation turns the view in its own plane, rotationX and rotationY tilt it, and the delta
        // fields add to the current angle.
        if(animation.hasRotation==true) {
            if(animation.rotation.hasDeltaRotationX==true) {
                animator.rotationXBy(animation.rotation.deltaRotationX*delta);
            }
            if(animation.rotation.hasDeltaRotationY==true) {
                animator.rotationYBy(animation.rotation.deltaRotationY*delta);
            }
            if(animation.rotation.hasRotation==true) {
                animator.rotation(animation.rotation.rotation*delta);
            }
            if(animation.rotation.hasRotationX==true) {
                animator.rotationX(animation.rotation.rotationX*delta);
            }
            if(animation.rotation.hasRotationY==true) {
                animator.rotationY(animation.rotation.rotationY*delta);
            }
        }

        if(animation.hasTranslation==true) {
            // x and y are fractions of the screen size
            if(animation.translation.hasX==true) {
                animator.translationX(animation.translation.x*(float)screenWidth*delta);
            }
            if(animation.translation.hasY==true) {
                animator.translationY(animation.translation.y*(float)screenHeight*delta);
            }
            if(animation.translation.hasZ==true) {
                // translationZ needs API 21; on older releases the z value is ignored.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    animator.translationZ(animation.translation.z*delta);
                }
            }
        }

        // Delta 1, used by the layout pass, applies the pose instantly; any other delta animates
        // over 300 ms.
        if(delta!=1.0f) {
            animator.setDuration(300L);
        } else {
            animator.setDuration(0L);
        }

        animator.start();
    }

    /**
     * Must be called with the container attached, since poses are applied only on its next global
     * layout. Pivots sit at the top-left corner, so scale and rotation grow from there.
     */
    public void start() {
        try {
            for(ImageObject image : config.images) {
                ImageView imageView = new ImageView(activity);

                imageViews.add(imageView);

                imageView.setImageResource(image.resourceId);

                imageView.setVisibility(View.VISIBLE);

                imageView.setPivotX(0.0f);

                imageView.setPivotY(0.0f);

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

                params.gravity = Gravity.LEFT;

                container.addView(imageView, params);
            }

            // Registered only after every view is added, so the first layout covers them all.
            container.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        } catch(Exception ex) {
            // If the failure came before registration, layoutListener never runs, so this is the
            // only completion report.
            if(listener != null) {
                listener.onFinished(self, false);
            }
        }
    }
}
