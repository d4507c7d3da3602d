/*
 * Shows a list of animated items one at a time, cycling through them. The constructor builds one
 * AnimatedItem per element, filtered on low-end devices, and each item reports back to this
 * object. onAdvance hides the previous item, shows the next and wraps to the first after the last,
 * while run() plays the current one. Child completions arrive in onFinished and are forwarded to
 * the outer listener with this as caller. onAdvance must be called once before run() has an item
 * to play.
 */
package com.solsatra.android.ANMP.Gloft5DHM.installer.UI;

import android.app.Activity;
import android.os.Build;
import android.view.ViewGroup;

import com.solsatra.android.ANMP.Gloft5DHM.PackageUtils.AndroidUtils;

import java.util.LinkedList;
import java.util.ListIterator;
import java.util.NoSuchElementException;

public class SequentialAnimator implements Runnable, CompletionListener {
    protected Activity activity = null;

    protected LinkedList<AnimatedItem> items = null;

    /**
     * Walks items in order and is replaced by a fresh iterator when it runs out.
     */
    protected ListIterator<AnimatedItem> itemIterator = null;

    protected CompletionListener listener = null;

    protected ElementList config = null;

    protected ViewGroup container = null;

    protected AnimatedItem currentItem = null;

    protected AnimatedItem previousItem = null;

    protected boolean paused = false;

    /**
     * Set when the current item reports onFinished and cleared when run() starts an item again;
     * resume() reads it.
     */
    protected boolean childFinished = false;

    protected boolean exhausted = false;

    public SequentialAnimator(Activity _activity, ViewGroup _container, ElementList _config, CompletionListener _listener) {
        this.activity = _activity;
        this.container = _container;
        this.listener = _listener;
        this.config = _config;
        this.items = new LinkedList<AnimatedItem>();

        // On low-memory or older devices only flagged elements are used
        boolean isLowEndDevice = ((AndroidUtils.getTotalMemory() < 1024) || Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1);

        for(ElementConfig cfg : _config.elements) {
            if(isLowEndDevice) {
                if (cfg.allowOnLow) {
                    // Each item gets this animator as its listener, so its completion is routed
                    // through onFinished.
                    this.items.add(new AnimatedItem(this.activity, this.container, cfg, this.config.config, this));
                }
            } else {
                this.items.add(new AnimatedItem(this.activity, this.container, cfg, this.config.config, this));
            }
        }

        this.itemIterator = this.items.listIterator();
    }

    @Override
    public void run() {
        if(this.currentItem!=null) {
            this.childFinished = false;
            this.currentItem.run();
        }

        if(this.previousItem!=null)
            this.previousItem.hide();
    }

    /**
     * Example with items A and B: the first call shows A; the second hides A and shows B; the
     * third finds the iterator spent, starts a new one, hides B and shows A again. With a single
     * item, each call hides and reshows that same item. With no items, next() throws in the wrap
     * branch and currentItem stays null.
     */
    @Override
    public void onAdvance(Object caller) {
        if(this.itemIterator.hasNext()) {
            try {
                this.previousItem = this.currentItem;

                if(this.previousItem!=null) {
                    this.previousItem.hide();
                }

                this.currentItem = this.itemIterator.next();

                this.currentItem.show();
            } catch (NoSuchElementException ex) {
                this.exhausted = true;
            }
        } else {
            this.itemIterator = this.items.listIterator();

            try {
                this.previousItem = this.currentItem;

                if(this.previousItem!=null) {
                    this.previousItem.hide();
                }

                this.currentItem = this.itemIterator.next();

                this.currentItem.show();
            } catch (NoSuchElementException ex) {
                this.exhausted = false;
            }
        }

        if(this.exhausted==true) {
            if(this.listener!=null)
                listener.onAdvance(this);
        }
    }

    @Override
    public void onStep(Object caller) {

    }

    @Override
    public void onFinished(Object caller, boolean success) {
        this.childFinished = true;

        if(this.listener!=null)
            listener.onFinished(this, success);
    }

    public void prepareCurrent() {
        if(this.currentItem!=null) {
            this.currentItem.prepare();
        }
    }

    public void restoreCurrent() {
        if(this.previousItem!=null)
            this.previousItem.hide();

        if(this.currentItem!=null)
            this.currentItem.hide();

        // previousIndex is -1 only while nothing has been taken from the current iterator, so the
        // first item is shown only before the first onAdvance.
        if((this.itemIterator.previousIndex()==-1) && this.itemIterator.hasNext()) {
            this.currentItem = this.itemIterator.next();

            this.currentItem.show();
        }
    }

    /**
     * Repeated calls do nothing until resume() clears paused.
     */
    public void pause() {
        if (this.paused == false) {
            this.paused = true;

            if (this.currentItem != null) {
                this.currentItem.pause();
            }

            if (this.previousItem != null) {
                this.previousItem.hide();
            }
        }
    }

    public void resume() {
        if(this.paused==false) {
            return;
        }

        if(this.previousItem!=null) {
            this.previousItem.hide();
        }

        this.paused = false;

        // The current item is resumed only if it has not reported onFinished since its last run().
        if(this.childFinished==false) {
            if(this.currentItem!=null) {
                this.currentItem.resume();
            }
        }
    }
}
