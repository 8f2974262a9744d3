/*
 * Handles the podcast player's next and previous episode controls. A click on either image or on
 * its surrounding layout calls playNextOrPreviousEpisode. That method puts the play control into
 * its loading state and asks the audio controller to switch; the callback then loads, plays and
 * announces the new episode, or restores the play image when there is none. setupView also hides
 * all four views when the player disables next and previous episodes.
 */
package com.mirabex.tunekast3.ui.controls;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.ui.PodcastPlayer;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;

import java.util.HashMap;

public class PodcastPlayerPlaylistControls extends UiControl {

    private View nextButton;
    private View previousButton;
    private RelativeLayout nextLayout;
    private RelativeLayout previousLayout;
    
    public PodcastPlayerPlaylistControls(UiController player, int id) {
        super(player, id);
    }

    @Override
    public void setupView(UiCalculations calc, View root) {
        super.setupView(calc, root);
  
        nextLayout = (RelativeLayout) root.findViewById(R.id.player_next_button_layout);
        previousLayout = (RelativeLayout) root.findViewById(R.id.player_previous_button_layout);

        nextButton = root.findViewById(R.id.player_next_image_view);
        previousButton = root.findViewById(R.id.player_previous_image_view);
        
        // Next and previous differ only in the flag passed to playNextOrPreviousEpisode.
        View.OnClickListener nextClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            
                playNextOrPreviousEpisode(true);
            }
        };

        // Pressed drawable for every action except ACTION_UP; returning false lets the click
        // listener still run.
        nextButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent ev) {

                if( ev.getAction() == android.view.MotionEvent.ACTION_UP ) {
                    ((ImageView)nextButton).setImageDrawable(player.getAppContext().getResources().getDrawable(R.drawable.tk8_podcast_forward));
                } else {
                    ((ImageView)nextButton).setImageDrawable(player.getAppContext().getResources().getDrawable(R.drawable.tk8_podcast_forward_clicked));
                }

                return false;
            }
        });
        
        View.OnClickListener previousClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            
                playNextOrPreviousEpisode(false);
            }
        };

        previousButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent ev) {

                if( ev.getAction() == android.view.MotionEvent.ACTION_UP ) {
                    ((ImageView)previousButton).setImageDrawable(player.getAppContext().getResources().getDrawable(R.drawable.tk8_podcast_back));
                } else {
                    ((ImageView)previousButton).setImageDrawable(player.getAppContext().getResources().getDrawable(R.drawable.tk8_podcast_back_clicked));
                }        

                return false;
            }
        });        
        
        // Both the layout and its image carry the listener, so a tap on either one switches the
        // episode.
        nextLayout.setOnClickListener(nextClickListener);
        nextButton.setOnClickListener(nextClickListener);
        
        previousLayout.setOnClickListener(previousClickListener);
        previousButton.setOnClickListener(previousClickListener);
        
       // Visibility is set once here from the player's flag and is not read again in this control.
       if(((PodcastPlayer)player).isDisableNextPrevEpisodes()){
            nextLayout.setVisibility(View.GONE);
            previousButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            previousLayout.setVisibility(View.GONE);
        } else {
            nextLayout.setVisibility(View.VISIBLE);
            previousButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
            previousLayout.setVisibility(View.VISIBLE);
        } 
    }
    
    /**
     * Shows the loading image on the play control first, so the control shows the pending switch
     * until the callback runs. The play control is looked up by PodcastPlayer.Controls.PLAY_BUTTON
     * and cast, so that id must map to a PodcastPlayerPlayButton.
     */
    private void playNextOrPreviousEpisode(boolean next) {

        PodcastPlayerPlayButton playControl = 
            (PodcastPlayerPlayButton) this.player.getControl(PodcastPlayer.Controls.PLAY_BUTTON);
        
        playControl.showLoadButton();
        
        RunnableWithParams<AudioServiceController.SwitchEpisodeInfo> callback = new RunnableWithParams<AudioServiceController.SwitchEpisodeInfo>() {
            
            @Override
            public void run() {
                
                // Needs a non-null result that has a next episode. The downloader's item with that
                // episode id is preferred, and the returned episode is used when none is found.
                // Playback then starts in the episode context with true as the last argument, and
                // fireEpisodeChanged reports the old and new episode.
                if (getParam() != null && getParam().nextEpisode != null) {
                    
                	PodcastPlayer player = ((PodcastPlayer) PodcastPlayerPlaylistControls.this.player);
                    String episodeId = getParam().nextEpisode.getId();
                    DownloadItem item = player.getPodcastDownloader().findItemInDownloads(episodeId);
                    
                    if (item == null)
                        item = getParam().nextEpisode;
                    
                    player.setPodcast(item);
                    
                        player.getAudioController().playDownloadItem(item, 
                                						player.getPrerollUrl(), 
                                						AudioServiceController.CONTEXT_EPISODE, 
                                						true);
                    
                    player.fireEpisodeChanged(getParam().currentEpisode, item);
                }
                else {
                    // Without a next episode, the loading image is replaced by the play image.
                    LogFactory.get().w(PodcastPlayer.class, 
                            "Fail to switch to next item, next items is null");
                    
                    playControl.showStopButton();
                }
            }
        }; 
        
        player.getAudioController().switchToNextOrPreviousEpisode(callback, next);
    }
    
    @Override
    public HashMap<String, View> listUsedViews() {
        
        // Maps a label to each of the four views this control uses.
        HashMap<String, View> viewMap = new HashMap<String, View>();
        
        viewMap.put("next_layout", nextLayout);
        viewMap.put("previous_layout", previousLayout);
        viewMap.put("next_button", nextButton);
        viewMap.put("previous_button", previousButton);
        
        return viewMap;
    }

    @Override
    public String getName() {

        return "Share button";
    }
}
