/*
 * Plays background music from one of three track lists in a SoundSet, plus one-shot effects, with
 * pause, resume and a mute toggle. A list with more than one track plays as a chain: currentPlayer
 * runs while nextPlayer is already prepared, and loopListener moves the chain along on each
 * completion. A list with a single track plays in one player. Muting sets the volume to zero
 * rather than stopping playback.
 */
package com.solsatra.android.ANMP.Gloft5DHM.installer.UI;

import android.app.Activity;
import android.media.MediaPlayer;

import java.util.Iterator;

public class SoundPlayer implements Runnable {
    protected Activity activity = null;

    /**
     * Player of the track now playing; replaced by nextPlayer each time a chained track completes.
     */
    protected MediaPlayer currentPlayer = null;

    /**
     * Created ahead of time for the following track, so it can start as soon as currentPlayer
     * completes.
     */
    protected MediaPlayer nextPlayer = null;

    protected MediaPlayer effectPlayer = null;

    protected SoundSet soundSet = null;

    /**
     * Playback position in milliseconds, saved by pause() and sought to by resume().
     */
    protected int pausePosition = 0;

    /**
     * Mute state; toggleSound flips it, and loopListener reads it to mute each newly promoted
     * player.
     */
    protected boolean soundEnabled = true;

    protected boolean paused = false;

    /**
     * Tracks still to be prepared; loopListener replaces it with a fresh primaryTracks iterator
     * once it is spent.
     */
    protected Iterator<Integer> pendingTracks = null;

    public SoundPlayer(Activity _activity, SoundSet _soundSet, CompletionListener _listener) {
        this.activity = _activity;
        this.soundSet = _soundSet;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void run() {
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    /**
     * Example with primaryTracks {t1, t2}: t1 is created and started, t2 is prepared as
     * nextPlayer, and the iterator is left empty. When t1 ends, loopListener starts t2 and
     * restarts the iterator to prepare t1 again, so the pair repeats. A single track simply loops,
     * and an empty list makes firstElement throw NoSuchElementException.
     */
    public void playTrackSetA() {
        if (soundSet.primaryTracks.size() > 1) {
            pendingTracks = soundSet.primaryTracks.iterator();

            currentPlayer = MediaPlayer.create(activity, pendingTracks.next().intValue());

            if(currentPlayer!=null) {
                currentPlayer.setLooping(false);

                if(soundEnabled == true) {
                    try {
                        Thread.sleep(50);
                    } catch (Exception ex) {
                        ;
                    }

                    currentPlayer.start();
                }

                // Registered so that the end of this first track promotes nextPlayer.
                currentPlayer.setOnCompletionListener(loopListener);
            }
            nextPlayer = MediaPlayer.create(activity, pendingTracks.next().intValue());

            if(nextPlayer!=null) {
                nextPlayer.setLooping(false);

                nextPlayer.setOnCompletionListener(loopListener);
            }
        } else {
            currentPlayer = MediaPlayer.create(activity, soundSet.primaryTracks.firstElement().intValue() );

            if(currentPlayer!=null) {
                currentPlayer.setLooping(true);

                if(soundEnabled == true) {
                    currentPlayer.start();
                }
            }
        }
    }

    /**
     * Same chain as playTrackSetA over secondaryTracks; once the iterator is spent, loopListener
     * continues from primaryTracks, the list it always restarts.
     */
    public void playTrackSetB() {
        if (soundSet.secondaryTracks.size() > 1) {
            pendingTracks = soundSet.secondaryTracks.iterator();

            currentPlayer = MediaPlayer.create(activity, pendingTracks.next().intValue());

            if(currentPlayer!=null) {
                currentPlayer.setLooping(false);

                if(soundEnabled == true) {
                    try {
                        Thread.sleep(50);
                    } catch (Exception ex) {}
                    currentPlayer.start();
                }
                currentPlayer.setOnCompletionListener(loopListener);
            }
            nextPlayer = MediaPlayer.create(activity, pendingTracks.next().intValue());

            if(nextPlayer!=null) {
                nextPlayer.setLooping(false);

                nextPlayer.setOnCompletionListener(loopListener);
            }
        } else {
            currentPlayer = MediaPlayer.create(activity, soundSet.secondaryTracks.firstElement().intValue());

            if(currentPlayer!=null) {
                currentPlayer.setLooping(true);

                if(soundEnabled==true) {
                    currentPlayer.start();
                }
            }
        }
    }

    /**
     * Same as the other sets over tertiaryTracks, except that a single track plays once without
     * looping.
     */
    public void playTrackSetC() {
        if (soundSet.tertiaryTracks.size() > 1) {
            pendingTracks = soundSet.tertiaryTracks.iterator();

            currentPlayer = MediaPlayer.create(activity, pendingTracks.next().intValue());

            if(currentPlayer!=null) {
                currentPlayer.setLooping(false);

                if(soundEnabled == true) {
                    try {
                        Thread.sleep(50);
                    } catch (Exception ex) {
                        ;
                    }
                    currentPlayer.start();
                }
                currentPlayer.setOnCompletionListener(loopListener);
            }
            nextPlayer = MediaPlayer.create(activity, pendingTracks.next().intValue());

            if(nextPlayer!=null) {
                nextPlayer.setLooping(false);

                nextPlayer.setOnCompletionListener(loopListener);
            }
        } else {
            currentPlayer = MediaPlayer.create(activity, soundSet.tertiaryTracks.firstElement().intValue());

            if(currentPlayer!=null) {
                currentPlayer.setLooping(false);

                if(soundEnabled==true) {
                    currentPlayer.start();
                }
            }
        }
    }

    /**
     * Each call replaces effectPlayer, and the player releases itself on completion. With sound
     * disabled, the effect is created but never started, and is released at once.
     */
    public void playEffect(int id) {
        try {
            // MediaPlayer.create returns null when the resource cannot be prepared, and nothing is
            // played then.
            effectPlayer = MediaPlayer.create(activity, id);

            if(effectPlayer!=null) {
                effectPlayer.setLooping(false);

                if(soundEnabled==true) {
                    effectPlayer.start();
                } else {
                    effectPlayer.release();
                }
                effectPlayer.setOnCompletionListener(releaseListener);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public void stopTrackSetA() {
        // The playing currentPlayer is stopped; with tracks present, the track iterator is reset
        // first.
        if (soundSet.primaryTracks.size() > 0) {
            pendingTracks = soundSet.primaryTracks.iterator();

            if(currentPlayer!=null) {
                currentPlayer.setLooping(false);

                // stop() is skipped while muted, so a muted player keeps its current state.
                if(soundEnabled == true) {
                    try {
                        Thread.sleep(50);
                    } catch (Exception ex) {
                        ;
                    }
                    currentPlayer.stop();
                }
                currentPlayer.setOnCompletionListener(loopListener);
            }
        } else {
            currentPlayer.stop();
        }
    }

    /**
     * Muting works through the volume, so the chain keeps its position. If currentPlayer is null
     * or in an illegal state, the exception is caught before soundEnabled changes and false is
     * returned.
     */
    boolean toggleSound() {
        try {
            if(soundEnabled==true) {
                currentPlayer.setVolume(0, 0);
                soundEnabled = false;
            } else {
                currentPlayer.setVolume(1, 1);
                // Unmuting starts a player that is not paused and not playing, such as one never
                // started because sound was off when its set began.
                if(paused==false) {
                    if(currentPlayer.isPlaying()==false) {
                        currentPlayer.start();
                    }
                }
                soundEnabled = true;
            }
            return true;
        } catch(Exception ex)
        {
            return false;
        }

    }

    /**
     * Releases the finished player, promotes nextPlayer, mutes it if sound is off, starts it
     * unless paused, and prepares the following track. If no next player can be created, or the
     * promoted player is in an illegal state, onPlaybackEnded() is called.
     */
    protected final MediaPlayer.OnCompletionListener loopListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer player) {
            player.release();

            try {
                currentPlayer = nextPlayer;

                if(soundEnabled == false) {
                    currentPlayer.setVolume(0.0f, 0.0f);
                }

                if(paused==false) {
                    currentPlayer.start();
                }

                if(pendingTracks.hasNext()==false) {
                    pendingTracks = soundSet.primaryTracks.iterator();
                }

                if(pendingTracks.hasNext()==true) {
                    nextPlayer = MediaPlayer.create(activity, pendingTracks.next().intValue());

                    if(nextPlayer!=null) {
                        nextPlayer.setLooping(false);
                        nextPlayer.setOnCompletionListener(loopListener);
                    } else {
                        onPlaybackEnded();
                    }
                } else {
                    onPlaybackEnded();
                }
            } catch(IllegalStateException ex) {
                onPlaybackEnded();
            }
        }
    };

    /**
     * Used for effect players, which are not reused once they finish.
     */
    protected final MediaPlayer.OnCompletionListener releaseListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer player) {
            player.release();
        }
    };

    public void release() {
        // currentPlayer and effectPlayer are stopped and released here; the prepared nextPlayer
        // is only released.
        if(currentPlayer!=null) {
            // Cleared together with the player it belonged to.
            pausePosition = 0;
            currentPlayer.stop();
            currentPlayer.release();
        }

        if(nextPlayer!=null) {
            nextPlayer.release();
        }

        try {
            if(effectPlayer!=null) {
                effectPlayer.stop();
                effectPlayer.release();
            }
        } catch(Exception ex) {

        }
    }

    /**
     * Only a playing player is paused; if nothing is playing, paused stays false and resume() will
     * do nothing.
     */
    public void pause() {
        if(paused==false) {
            if(currentPlayer!=null) {
                if(currentPlayer.isPlaying() == true) {
                    currentPlayer.pause();
                    pausePosition = currentPlayer.getCurrentPosition();
                    paused = true;
                }
            }
        }
    }

    /**
     * Seeks back to the saved position before restarting; with no currentPlayer, paused stays
     * true.
     */
    public void resume() {
        if(paused==true) {
            if(currentPlayer!=null) {
                currentPlayer.seekTo(pausePosition);
                currentPlayer.start();
                paused = false;
            }
        }
    }

    /**
     * Called by loopListener when the chain cannot continue; it does nothing here.
     */
    public void onPlaybackEnded() {
    }

    public void onStopped() {
    }
}
