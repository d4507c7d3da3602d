/*
 * Builds and drives the installer screen. build() loads the layout configuration, creates a black
 * root frame and makes a manager for each enabled component: the video or the slideshow, plus
 * banner, sound, game box, info and popup. The banner, game box, info and popup views go into a
 * content layout that stays hidden until replaceContent() shows it. A one-shot global-layout
 * listener records the screen size and starts the components once the root is laid out. Managers
 * report back through onFinished(), which waits until every counted manager has finished once,
 * then reruns them one by one or, when some are chained, as a group. pause(), resume() and
 * destroy() fan out to the same managers, each guarded by the configuration flags.
 */
package com.solsatra.android.ANMP.Gloft5DHM.installer.UI;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.solsatra.android.ANMP.Gloft5DHM.R;
import com.solsatra.android.ANMP.Gloft5DHM.installer.GameInstaller;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class UIManager implements Runnable, CompletionListener, View.OnClickListener {
    
	// Root layout
    protected FrameLayout rootLayout = null;
    /**
     * Set when loading the configuration throws; build() then creates no views and no managers.
     */
    protected boolean failed = false;
    
    static boolean ready;
    
    public enum LayoutOptions
    {
    	DEFAULT,
    	VIDEO,
    	SLIDESHOW
    }
    
    public static Typeface typeface;
    /**
     * Static, so it is shared by all instances; each instance's layout listener overwrites it with
     * the display metrics.
     */
    public static ScreenSize screenSize = new ScreenSize();
    /**
     * Next id handed out by generateViewId(); it starts at 1, so 0 is never returned.
     */
    private static final AtomicInteger viewIdCounter = new AtomicInteger(1);

	/**
	 * Lock-free allocator: it reads the counter, computes the next value and retries if another
	 * thread changed the counter in between. A counter at 0x00ffffff returns 0x00ffffff and resets
	 * to 1, which keeps every id positive.
	 */
	public static int generateViewId()
	{
		for (;;) {
			final int result = viewIdCounter.get();
			// ids stay within 24 bits
			int newValue = result + 1;
			if (newValue > 0x00ffffff)
				newValue = 1; // Roll over to 1, not 0.
			if (viewIdCounter.compareAndSet(result, newValue))
				return result;
		}
	}
    
    // Managers
    protected Activity activity;
    /**
     * Parent of the banner, game box, info and popup views; build() leaves it GONE until
     * replaceContent() makes it visible.
     */
    protected RelativeLayout contentLayout = null;
    /**
     * Each manager is created by build() only when its component flag is set and stays null
     * otherwise; destroy() nulls all of them except popupManager.
     */
    protected VideoManager videoManager = null;
    protected SlideshowManager slideshowManager = null;
    protected SoundPlayer soundPlayer = null;
    protected SequentialAnimator bannerManager = null;
    protected InfoManager infoManager = null;
    protected GameBoxManager gameBoxManager = null;
    public ImageLayoutAnimator popupManager = null;
    // events received while paused
    public int pendingCount = 0;
    
    /**
     * Clicks routed to this manager are ignored.
     */
    @Override
	public void onClick(View _button) {
	}

	// Configuration
    protected UiLayoutLoader config = null;
    /**
     * Becomes true once loadedCount reaches expectedCount; until then onFinished() only counts
     * completions.
     */
    protected boolean allReady = false;
    /**
     * Set by pause() and cleared by resume(); while it is true, onFinished() only increments
     * pendingCount.
     */
    protected boolean paused = false;
    
    // counters
    protected int expectedCount = 0;
    /**
     * expectedCount counts the video or slideshow, banner and popup managers that build() created;
     * loadedCount counts their completions until the two match.
     */
    protected int loadedCount = 0;
    /**
     * Number of enabled slideshow, banner and popup components whose config is chained; a non-zero
     * value switches onFinished() to the grouped restart path.
     */
    protected int autoCount = 0;
	/**
	 * Chained completions gathered since the last grouped restart; onFinished() compares this with
	 * autoCount.
	 */
	protected int pendingEvents = 0;

	/**
	 * Runs on the first global layout of rootLayout and then removes itself, so later layout
	 * passes don't start the components again.
	 */
	protected final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

		@Override
		public void onGlobalLayout() {
            // Size comes from the default display's metrics, not from rootLayout's measured size.
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            screenSize.width = dm.widthPixels;
            screenSize.height = dm.heightPixels;
            // Unsubscribe the layout listener.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
            	// removeOnGlobalLayoutListener exists from API 16 (Jelly Bean); older releases
            	// only offer the deprecated removeGlobalOnLayoutListener.
            	if(rootLayout != null)
            	{
            		rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            	}
            }
            else
            {
            	if(rootLayout != null)
            	{
            		rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            	}
            }
            // show content
			if(UIManager.this.config.mainComponents.hasVideo && UIManager.this.videoManager != null) {
				// Video takes precedence; the slideshow starts only when there is no video or no
				// video manager.
				UIManager.this.videoManager.start();
			}
			else {
				if(UIManager.this.config.mainComponents.hasSlideshow && UIManager.this.slideshowManager != null) {
                UIManager.this.slideshowManager.start();
            }
			}
            
            // config is read without a null check, so this relies on build() having loaded it
            // before the layout pass.
            if(UIManager.this.config.mainComponents.hasBanner && UIManager.this.bannerManager != null) {
				UIManager.this.bannerManager.restoreCurrent();
			}
            
            if(UIManager.this.config.mainComponents.hasSound && UIManager.this.soundPlayer != null) {
				UIManager.this.soundPlayer.onStopped();
			}
            
            if(UIManager.this.config.mainComponents.hasPopup && UIManager.this.popupManager != null) {
				UIManager.this.popupManager.start();
			}
            
            if(UIManager.this.config.mainComponents.hasInfo && UIManager.this.infoManager != null) {
				UIManager.this.infoManager.start();
			}
		}
	};
	
    /**
     * Only stores the activity; no component exists until build() runs.
     */
    public UIManager(Activity _activity) {
        activity = _activity;
    }
    
    public void build() {
        config = new UiLayoutLoader(activity);
       
        // Any exception from load(), checked or unchecked, marks the build as failed.
        try {
        	if (config != null){
        		config.load();
        	}
        	else{
        		failed = true;
        	}
            
        } catch (IOException e) {
            failed = true;
        } catch (Exception e) {
            failed = true;
        }
        
        if (!failed) {
            try {
				// Errors while creating or installing the root frame are ignored here.
				rootLayout = new FrameLayout(activity);
				rootLayout.setBackgroundColor(Color.BLACK);
				// This registration is what later starts the components; build() itself starts
				// none of them.
				rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
				activity.setContentView(rootLayout);
			} catch (Exception e) {
			}
            // we have the configuration
            MainComponents mc = config.mainComponents;
            // video and slideshow share the slideshow view
            if (mc.hasVideo || mc.hasSlideshow) {
                // The shared view goes into rootLayout before contentLayout, so the frame draws it
                // beneath the other components.
                rootLayout.addView(mc.slideshow.layout.view, mc.slideshow.layout.layoutParams);
            }
            
            // we will start with video, if it's present
            if (mc.hasVideo) {
                // Video and slideshow are exclusive: with both flags set, only the VideoManager
                // exists, and every later dispatch checks hasVideo first.
                videoManager = new VideoManager(activity, mc.slideshow.layout.view, mc.video, this);
                // Only the video or slideshow, banner and popup count toward expectedCount; sound,
                // game box and info are not counted.
                ++expectedCount;
            } else if (mc.hasSlideshow) {
                slideshowManager = new SlideshowManager(activity, mc.slideshow.layout.view, mc.slideshow, this);
                ++expectedCount;
                // is the slideshow chained?
                if (mc.slideshow.config.chained) {
                    ++autoCount;
                }
            }
            
            // create the other views
            contentLayout = new RelativeLayout(activity);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            
            contentLayout.setId(generateViewId());
            if (mc.hasBanner) {
                contentLayout.addView(mc.banner.layout.view, mc.banner.layout.layoutParams);
                bannerManager = new SequentialAnimator(activity, mc.banner.layout.view, mc.banner, this);
                ++expectedCount;
                // is the banner chained?
                if (mc.banner.config.chained) {
                    ++autoCount;
                }
            }

            // do we have audio?
            if (mc.hasSound) {
                // The sound player is created before the game box and info managers so they can be
                // handed it; without sound they receive null.
                soundPlayer = new SoundPlayer(activity, mc.sound, this);
            }
            
            // is there a game box?
            if (mc.hasGameBox) {
                contentLayout.addView(mc.gameBox.layout.view, mc.gameBox.layout.layoutParams);
                mc.gameBox.layout.view.setSoundEffectsEnabled(false);
                gameBoxManager = new GameBoxManager(activity, mc.gameBox.layout.view, mc.gameBox, this);
                gameBoxManager.onProgress(mc.gameBox.playSlot.layout.view.getId());
                
                gameBoxManager.setCallbacks(soundPlayer);
                
            }
            
            // is there an info view?
            if (mc.hasInfo) {
                contentLayout.addView(mc.info.layout.view, mc.info.layout.layoutParams);
                infoManager = new InfoManager(activity, mc.info.layout.view, mc.info, this);
                infoManager.attach(soundPlayer);
            }

            if (mc.hasPopup) {
                contentLayout.addView(mc.popup.layout.view, mc.popup.layout.layoutParams);
                popupManager = new ImageLayoutAnimator(activity, mc.popup.layout.view, mc.popup, this);
                ++expectedCount;
                if (mc.popup.config.chained) {
                    ++autoCount;
                }
                
            }
            
            // contentLayout is added after all its children and after the shared slideshow view,
            // so it sits on top in the frame.
            rootLayout.addView(contentLayout, params);
            
            // content layout 
            contentLayout.setSoundEffectsEnabled(false);
            
            if(contentLayout != null)
        	{
        		// pause() and resume() toggle rootLayout, not this layout; only replaceContent()
        		// makes it visible.
        		contentLayout.setVisibility(View.GONE);
        	}
            failed = false;
        }
    }
    
    @Override
    public void run() {

        // Dispatch relies on build() having created a manager for each flag it checks; when video
        // and slideshow are both set, only video runs.
        if (config != null && config.mainComponents != null ) {

            if (config.mainComponents.hasVideo) {
                videoManager.run();
            } else if (config.mainComponents.hasSlideshow) {
                slideshowManager.run();
            }
            if (config.mainComponents.hasPopup) {
                popupManager.run();
            }
            if (config.mainComponents.hasBanner) {
                bannerManager.run();
            }
            if (config.mainComponents.hasSound) {
                soundPlayer.run();
            }
            if (config.mainComponents.hasInfo) {
                infoManager.run();
            }
            
            if (config.mainComponents.hasGameBox) {
                gameBoxManager.run();
            }
            
        }
    }
    
    /**
     * Completion callback from the managers, with every exception swallowed. While paused it only
     * counts into pendingCount. Until allReady it counts completions, and when loadedCount reaches
     * expectedCount it runs the video or slideshow, popup and banner together. For example, a
     * slideshow plus a banner gives expectedCount 2, so the second completion starts both.
     */
    @Override
    public void onFinished(Object _object, boolean _success)
    {
    	try {
    		if (paused) {
    			++ pendingCount;
    			return;
    		}
    		if (!allReady) {
    			++loadedCount;
    			if (loadedCount == expectedCount) {
    				// run the chained managers
    				allReady = true;
        
    				if (config.mainComponents.hasVideo) {
    					videoManager.run();
    				} else if (config.mainComponents.hasSlideshow) {
    					slideshowManager.run();
    				}
    				if (config.mainComponents.hasPopup) {
    					popupManager.run();
    				}
    				if (config.mainComponents.hasBanner) {
    					bannerManager.run();
    				}
    			}
    		} else {
    			// Chained mode: chained components don't restart on their own; each completion
    			// adds to pendingEvents, and the group restarts once pendingEvents equals
    			// autoCount. With a chained slideshow and banner (autoCount 2), the slideshow's
    			// completion makes pendingEvents 1 and the banner's makes it 2, so both run again
    			// and the counter returns to 0.
    			if (autoCount > 0) {
                
    				if (config.mainComponents.hasSlideshow && SlideshowManager.class.isInstance(_object)) {
    					if (config.mainComponents.slideshow.config.chained) {
    						++pendingEvents;
    					} else {
    						slideshowManager.run();
    					}
    				}
    				// This branch is also entered after two or more completions arrived while
    				// paused, whatever their source. With pendingCount 3 it counts one pending
    				// event and clears pendingCount; with exactly 2 and an unchained banner it
    				// reruns the banner and leaves pendingCount at 2.
    				if (config.mainComponents.hasBanner && (SequentialAnimator.class.isInstance(_object) || pendingCount >=2)) {
    					if (config.mainComponents.banner.config.chained || pendingCount > 2) {
    						++pendingEvents;
    						pendingCount = 0;
    					} else {
    						bannerManager.run();
    					}
    				}
    				// Game box completions rerun it at once and don't count toward pendingEvents.
    				if (config.mainComponents.hasGameBox && GameBoxManager.class.isInstance(_object)) {
    					gameBoxManager.run();
    				}
                
    				// The grouped restart also waits for the game box, when there is one, to
    				// report isReady(); until then pendingEvents keeps its value.
    				if (autoCount == pendingEvents && (gameBoxManager == null || (gameBoxManager != null && gameBoxManager.isReady())) ) {
    					if (config.mainComponents.hasSlideshow && config.mainComponents.slideshow.config.chained) {
    						slideshowManager.run();
    					}
    					if (config.mainComponents.hasBanner && config.mainComponents.banner.config.chained) {
    						bannerManager.run();
                		
    					}
    					pendingEvents = 0;
    				}
    			}
    			
    			else
    			{
    				// No chained components: each manager that finished is rerun on its own,
    				// matched by its class.
    				if(config.mainComponents.hasSlideshow && SlideshowManager.class.isInstance(_object)) {
    					slideshowManager.run();
    				}
    				if(config.mainComponents.hasVideo && VideoManager.class.isInstance(_object)) {
    					videoManager.run();
    				}
    				if(config.mainComponents.hasBanner && SequentialAnimator.class.isInstance(_object)) {
    					bannerManager.run();
    					
    				}
    				if(config.mainComponents.hasPopup && ImageLayoutAnimator.class.isInstance(_object)) {
    					popupManager.run();
    				}
    				if(config.mainComponents.hasGameBox && GameBoxManager.class.isInstance(_object)) {
    					gameBoxManager.run();
    				}
    			}        
    		}
    	} catch (Exception e) { } 
    }

    @Override
    public void onAdvance(Object _object) {
    }

    public void onLayoutChanged() {
    }

    @Override
    public void onStep(Object _object) {
        // Each slideshow step copies its title into the game box's score text; SlideshowManager
        // returns an empty string when it has no title source.
        if (SlideshowManager.class.isInstance(_object)) {
            if (gameBoxManager != null) {
                gameBoxManager.setScoreText(slideshowManager.getTitle());
            }
        }
    }

    /**
     * Passes the scroll position and offset to the game box; does nothing without a config, the
     * game box flag or its manager.
     */
    public void forwardScroll(int indexPos, float offset){
    	if(config != null && config.mainComponents.hasGameBox)
    	{
    		if(gameBoxManager != null)
    		{	
    			gameBoxManager.onSpeedChanged(indexPos, offset);
    		}
    	}
    }
    
    /**
     * Touch events go to the game box only; no other component receives them through this manager.
     */
    public void dispatchTouch(MotionEvent _event) {
        if (config != null && config.mainComponents.hasGameBox) {
            if (gameBoxManager != null) {
                gameBoxManager.onTouch(_event);
            }
        }
    }
    
    public void refreshGameBox() {
        if (config != null && config.mainComponents.hasGameBox) {
            if (gameBoxManager != null) {
                gameBoxManager.refresh();
            }
        }
    }
    
    /**
     * Shuts down every component the config enabled, then drops the references and the config.
     * Popup and banner are shut down through onShown() and prepareCurrent() rather than a release
     * call. Afterwards the config-null guards make run(), the forwarding methods and the component
     * work in pause() and resume() do nothing.
     */
    public void destroy() {
        if (config != null && config.mainComponents != null) {
            if (config.mainComponents.hasVideo) {
                videoManager.release();
            } else if (config.mainComponents.hasSlideshow) {
                slideshowManager.release();
            }
            if (config.mainComponents.hasPopup) {
                popupManager.onShown();
            }
            if (config.mainComponents.hasBanner) {
                bannerManager.prepareCurrent();
            }
            if (config.mainComponents.hasSound) {
                soundPlayer.release();
            }
            if (config.mainComponents.hasInfo) {
                infoManager.release();
            }
            if (config.mainComponents.hasGameBox) {
               gameBoxManager.reset();
            }
            videoManager = null;
            slideshowManager = null;
            bannerManager = null;
            soundPlayer = null;
            config = null;
            infoManager = null;
            gameBoxManager = null;
            
        }
    }
    
    // progress of the mini game
    public int getProgress(){    	
        // Needs a game box manager, so it works only after build() with the game box enabled and
        // before destroy().
        return gameBoxManager.getCash();
    }    
   
    /**
     * Inflates _layout with no parent and, when both rootLayout and _instance exist, swaps
     * _instance out of rootLayout for the new view; the new view is returned either way. The
     * layout's root must be a RelativeLayout or the cast throws. It also reveals contentLayout,
     * then picks a game box action from _reload.
     */
    public RelativeLayout replaceContent(ViewGroup _instance, int _layout, int _reload) {
		RelativeLayout newContent = (RelativeLayout) LayoutInflater.from(activity.getApplicationContext()).inflate(_layout, null, false);
		
		if (rootLayout != null && _instance != null) {
			rootLayout.removeView(_instance);
			rootLayout.addView(newContent);
		}
		
		if(contentLayout != null)
		{
			contentLayout.setVisibility(View.VISIBLE);
		}
        
        // Codes 5, 27 and 22 update the game box layout, 21 gives it the installer's click
        // listener, and any other code calls onFinish() on it.
        if (_reload == 5 || _reload == 27 || _reload == 22)
        {
        	if(config != null && config.mainComponents != null)
        	{
        		if(config.mainComponents.hasGameBox)
        		{
        			if(gameBoxManager != null)
        			{
        				gameBoxManager.updateLayout();
        			}
        		}
        	}
        	
        }
		else if(_reload == 21)
        {
    		if (config != null && config.mainComponents != null)
			{
				if(config.mainComponents.hasGameBox)
				{
					if(gameBoxManager != null)
					{
						// The listener comes from the installer's static instance and is skipped
						// while that instance is null.
						if(GameInstaller.m_sInstance != null)
						{
							gameBoxManager.setClickListener(GameInstaller.m_sInstance.clickListener);
						}
					}
				}
			}
        }
		else
		{
			if (config != null && config.mainComponents != null)
			{
				if(config.mainComponents.hasGameBox)
				{
					if(gameBoxManager != null)
					{
						gameBoxManager.onFinish();
					}
				}
			}
		}
		
		return newContent;
	}

    /**
     * A second call returns at once. paused is set before the config check, so completions go into
     * pendingCount even when no component exists.
     */
    public void pause() {
    	
    	if (paused){
			return;
		}
		paused = true;
        if (config != null && config.mainComponents != null) {
            if (config.mainComponents.hasVideo && videoManager != null) {
                videoManager.pause();
            } else  if (config.mainComponents.hasSlideshow) {
                if(slideshowManager != null)
                {
                	slideshowManager.pause();
                }
            }
            // The popup is paused through onHidden(), and resume() brings it back with onReset().
            if (config.mainComponents.hasPopup) {
                if(popupManager != null)
                {
                	popupManager.onHidden();
                }
            }
            if (config.mainComponents.hasBanner) {
                if(bannerManager != null)
                {
                	bannerManager.pause();
                }
            }
            if (config.mainComponents.hasSound) {
                if(soundPlayer != null)
                {
                	soundPlayer.pause();
                }
            }
            if (config.mainComponents.hasInfo) {
                if(infoManager != null)
                {
                	infoManager.pause();
                }
            }
            
            // The game box gets startGame() on pause and stopGame() on resume.
            if (config.mainComponents.hasGameBox) {
            	if(gameBoxManager != null)
            	{
            		gameBoxManager.startGame();
            	}
            }
            
            // The static yeah and play buttons are blanked; background resource 0 removes their
            // background.
            if(GameBoxManager.yeahButton != null)
            {
            	GameBoxManager.yeahButton.setText(GameBoxManager.emptyText);
            	GameBoxManager.yeahButton.setBackgroundResource(0);
            }
            
            if(GameBoxManager.playButton != null)
        	{
            	GameBoxManager.playButton.setText(GameBoxManager.emptyText);
            	GameBoxManager.playButton.setBackgroundResource(0);
        	}
            
            // Hiding rootLayout hides every component while paused.
            if(rootLayout != null)
            {
            	rootLayout.setVisibility(View.GONE);
            }
            
        }
    }

    /**
     * Mirrors pause() in the same order and runs only while paused is set.
     */
    public void resume() {
    	if (!paused){
			return;
		}
		paused = false;
        if (config != null && config.mainComponents != null) {
            if (config.mainComponents.hasVideo && videoManager != null) {
                videoManager.resume();
            } else if (config.mainComponents.hasSlideshow) {
                if(slideshowManager != null)
                {
                	slideshowManager.resume();
                }
            }
            
            if (config.mainComponents.hasPopup) {
            	if(popupManager != null)
                {
                	popupManager.onReset();
                }
            }

            if (config.mainComponents.hasBanner) {
            	if(bannerManager != null)
                {
                	bannerManager.resume();
                }
            }

            if (config.mainComponents.hasSound) {
            	if(soundPlayer != null)
            	{
            		soundPlayer.resume();
            	}
            }

            if (config.mainComponents.hasInfo) {
            	if(infoManager != null)
            	{
            		infoManager.resume();
            	}
            }
            
            if (config.mainComponents.hasGameBox) {
            	if(gameBoxManager != null)
            	{
            		gameBoxManager.stopGame();
            	}
            }
            // the buttons stay empty while the mini game is active
            if(GameBoxManager.miniGameActive)
            {
            	if(GameBoxManager.yeahButton != null)
            	{
            		GameBoxManager.yeahButton.setText(GameBoxManager.emptyText);
            		GameBoxManager.yeahButton.setBackgroundResource(0);
            	}
            	   
	            if(GameBoxManager.playButton != null)
	        	{
	            	GameBoxManager.playButton.setText(GameBoxManager.emptyText);
	            	GameBoxManager.playButton.setBackgroundResource(0);
	        	}
            }
            else
            {
            	// With no mini game active, the buttons get back the text and backgrounds that
            	// pause() cleared.
            	if(GameBoxManager.yeahButton != null)
            	{
            		GameBoxManager.yeahButton.setText(R.string.minigame_yeah);
	            	GameBoxManager.yeahButton.setBackgroundResource(R.drawable.character_creation_btn3_blue_off);
            	}
            	   
	            if(GameBoxManager.playButton != null)
	        	{
	            	GameBoxManager.playButton.setText(R.string.mini_game_text_view_play_mini_game2);
	            	GameBoxManager.playButton.setBackgroundResource(R.drawable.item_theme_bottom_vanilla);
	        	}
            }
            
            if(rootLayout != null)
            {
            	rootLayout.setVisibility(View.VISIBLE);
            }
          
        }
    }
}
