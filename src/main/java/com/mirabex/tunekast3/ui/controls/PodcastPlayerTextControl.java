/*
 * Shows the podcast name and episode title in two auto-scrolling views and mirrors that text into
 * the player notification. Text comes from the player's download item at setup and on each episode
 * change, and also from a title and subtitle bundle message. Buffering messages swap in a
 * percentage instead. Updates are posted to the player's handler through updateTitleRunnable,
 * which reads the shared buffering fields and picks what to show.
 */
package com.mirabex.tunekast3.ui.controls;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.ui.NotificationPlayer;
import com.mirabex.tunekast3.ui.PodcastPlayer;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.views.AutoScrollingTextView;
import com.axhive.utils.StringUtils;

import java.util.HashMap;

public class PodcastPlayerTextControl extends UiControl {
  private AutoScrollingTextView titleTextView;
  private AutoScrollingTextView subtitleTextView;
  private ViewGroup textLayoout;
  public PodcastPlayerTextControl(UiController uiController, int controlId) {
    super(uiController, controlId);
  }


  @Override
  public void setupView(UiCalculations calculations, View layout) {
    super.setupView(calculations, layout);
    
    textLayoout = (ViewGroup) layout.findViewById(R.id.player_text_layout);
    titleTextView = (AutoScrollingTextView) textLayoout.findViewById(R.id.player_title_text_view);
    subtitleTextView = (AutoScrollingTextView) textLayoout.findViewById(R.id.player_subtitle_text_view);
    
    calculations.get(R.id.episode_imageview, CalculationTypes.Width);

    RelativeLayout.LayoutParams title_lp = (RelativeLayout.LayoutParams)titleTextView.getLayoutParams();
    titleTextView.setLayoutParams(title_lp);

    RelativeLayout.LayoutParams subtitle_lp = (RelativeLayout.LayoutParams)subtitleTextView.getLayoutParams();
    subtitleTextView.setLayoutParams(subtitle_lp);

    // Fills the views from whatever item is already loaded, before the listener reports later
    // changes.
    updateTextFromDownloadItem(((PodcastPlayer)player).getDownloadItem());
    
    ((PodcastPlayer)player).registerEpisodeChangedListener(this.episodeChangedListener);
  }
  /**
   * A null item clears both views, and setText then sends empty text on to the notification.
   */
  private void updateTextFromDownloadItem(DownloadItem di) {
    if (di != null) {
      setText(di.getPodcastName(), di.getEpisode().getEpisodeTitle());
    } else {
      setText("", "");
    }
  }
  
  /**
   * On a change it first points the notification at the new item's id, text and image, then
   * re-reads the player's current item for the views instead of using the passed one.
   */
  private PodcastPlayer.EpisodeChangedListener episodeChangedListener = new PodcastPlayer.EpisodeChangedListener() {
    
    @Override
    public void onEpisodeChanged(DownloadItem prevItem, DownloadItem downloadItem) {
      NotificationPlayer.setCurrentPodcastIdForNotificationPlayer(player.getAppContext(), downloadItem.getId());
      String name = NewRadioCurrentPlayingControl.concatTitleAndSubtitle(downloadItem.getPodcastName(), downloadItem.getEpisode().getEpisodeTitle());
      NotificationPlayer.updateNotificationText(player.getAppContext(), name, downloadItem.getId(), NotificationPlayer.TYPE_EPISODE);
      NotificationPlayer.updateNotificationImage(player.getAppContext(), downloadItem.getPodcastImgUrl(), downloadItem.getPodcastImgMd5(), downloadItem.getId(), NotificationPlayer.TYPE_EPISODE);
      updateTextFromDownloadItem(((PodcastPlayer)player).getDownloadItem());
    }
  };
  
  /**
   * -1 means buffering has started with no percent yet, which updateTitle shows as 0%.
   */
  private int bufferingPercent = 0;
  /**
   * Last title and subtitle from message 200, restored once buffering ends.
   */
  private String currentTitle = "";
  private String currentSubtitle = "";
  private boolean isBuffering = false;
  private Runnable updateTitleRunnable = new Runnable() {
    
    @Override
    public void run() {
      updateTitle();
    }
  };
  /**
   * While buffering, the title shows the percent capped at 100 with an empty subtitle, for example
   * 45 shows "45%" and -1 shows "0%"; otherwise the stored title and subtitle return.
   */
  private void updateTitle() {
    if (isBuffering) {
      if (bufferingPercent >= 0) {
        if (bufferingPercent > 100) {
          bufferingPercent = 100;
        }
        setText("" + bufferingPercent + "%", "");
      } else {
        setText("0%", "");
      }
    } else {
      setText(currentTitle, currentSubtitle);
    }
  }
  
  @Override
  public void onMessage(int category, int message, Bundle data) {
    super.onMessage(category, message, data);
    // Each case posts updateTitleRunnable rather than touching views, so the views change on the
    // handler's thread.
    switch (message) {
    case 10:
    case 30:
      isBuffering = false;
      player.getHandler().post(updateTitleRunnable);
      break;
    case 200:
      // A null bundle leaves the stored text as it was.
      if (data != null) {
        currentTitle = data.getString("title");
        currentSubtitle = data.getString("subtitle");
        player.getHandler().post(updateTitleRunnable);
      }
      break;
    case 50:
      isBuffering = true;
      bufferingPercent = -1;
      player.getHandler().post(updateTitleRunnable);
      break;
    case 40:
      bufferingPercent = data.getInt(MediaPlayerService.BUFFER_PERCENT);
      // Reaching 100 ends buffering, so the next updateTitle restores the stored title.
      if (bufferingPercent >=100) {
        isBuffering = false;
      } else {
        isBuffering = true;
      }
      player.getHandler().post(updateTitleRunnable);
      break;
    // Registering again here and unregistering in 300 pairs the listener with scrolling on and
    // off.
    case 301:
      ((PodcastPlayer)player).registerEpisodeChangedListener(episodeChangedListener);
      player.getHandler().post(new Runnable() {
        @Override
        public void run() {
          titleTextView.startScrolling();
          subtitleTextView.startScrolling();
        }
      });
      break;
    case 300:
      ((PodcastPlayer)player).unregisterEpisodeChangedListener(episodeChangedListener);
      player.getHandler().post(new Runnable() {
        @Override
        public void run() {
          titleTextView.stopScrolling();
          subtitleTextView.stopScrolling();
        }
      });
      break;
    }
  }
  
  public void setTitle(String title) {
    titleTextView.setText(title);
  }

  public void setSubtitle(String subtitle) {
    subtitleTextView.setText(subtitle);
  }

  /**
   * Notification text is "title - subtitle" when both are set, the one non-empty value when only
   * one is set, and empty when neither is; for example "Show" and "Ep 3" give "Show - Ep 3", and
   * it is sent only when the player has a download item.
   */
  public void setText(String title, String subtitle) {
    setTitle(title);
    setSubtitle(subtitle);

    NewRadioCurrentPlayingControl.concatTitleAndSubtitle(title, subtitle);

    String notificationText = "";
    if (TextUtils.isEmpty(title)) {
      if (TextUtils.isEmpty(subtitle)) {
        notificationText = "";
      } else {
        notificationText = subtitle;
      }
    } else {
      if (StringUtils.isEmpty(subtitle)) {
        notificationText = title;
      } else {
        notificationText = title + " - " + subtitle;
      }
      
    }
    DownloadItem downloadItem = ((PodcastPlayer)player).getDownloadItem();
    if (downloadItem != null) {
      NotificationPlayer.updateNotificationText(player.getAppContext(), notificationText, downloadItem.getId(), NotificationPlayer.TYPE_EPISODE);
    }
  }

  @Override
  public String getName() {
    return "Current playing Text";
  }

  @Override
  public HashMap<String, View> listUsedViews() {
    HashMap<String, View> map = new HashMap<String, View>();
    map.put("Root layout", textLayoout);
    map.put("Title text", titleTextView);
    map.put("Subtitle text", subtitleTextView);
    return map;
  }
}
