/*
 * Shows the title, subtitle and cover image of what is playing in the main radio player, and
 * mirrors the text and image to the player notification. setupView sizes the views and picks a
 * data source by station type: type 0 feeds current-master updates into currentMasterListener, and
 * type 3 feeds podcast episodes into sliderListener. Both listeners save the item into the
 * lastUsed fields and, unless a preroll-video lock is active, into currentTitle and
 * currentSubtitle. They then post updateTitleRunnable to the player handler and start an image
 * load. onMessage turns player state codes into buffering and playing flags, error-dialog show and
 * hide, and preroll text swaps, while a random id tag on the image view lets only the newest image
 * request set a drawable or retry.
 */
package com.mirabex.tunekast3.ui.controls;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.auto.AutoHelper;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.CurrentMasterItem;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.SliderMasterItem;
import com.mirabex.tunekast3.ui.NewRadioPlayer;
import com.mirabex.tunekast3.ui.NotificationPlayer;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.atlas.MainScreenPlayerAtlasCache;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.verticalui.CurrentPlayingBlockController;
import com.mirabex.tunekast3.views.AutoScrollingTextView;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.axhive.utils.StringUtils;
import com.google.inject.Inject;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import roboguice.RoboGuice;

public class NewRadioCurrentPlayingControl extends UiControl {
   /**
    * Delay in milliseconds before a failed cover load is tried again.
    */
   private static final long RELOAD_DELAY = 1000;
   /**
    * Retries given to a failed cover load before the control falls back to the station's no-cover
    * image.
    */
   private static final int MAX_COUNT_RETIES = 3;

   private AutoScrollingTextView titleTextView;
   private AutoScrollingTextView subtitleTextView;

   /**
    * Starts empty rather than null, so updateTitle shows blank text until a listener or podcast
    * call supplies an item.
    */
   private String currentTitle = "";
   private String currentSubtitle = "";
   @Inject
   private ImageLoader imageLoader;
   @Inject
   private ImageDecoder imageDecoder;
   private ImageView currentPlayingImage;
   /**
    * Last item delivered by a listener, kept even while the preroll lock hides it;
    * recallLastMasterItem and message 801 restore the text from these fields.
    */
   private String lastUsedCurrentPlayingTitle;
   private String lastUsedCurrentPlayingSubtitle;
   private String lastUsedCurrentPlayingImageUrl;
   private String lastUsedCurrentPlayingImageMd5;

   private AtomicInteger currentImageCounter = new AtomicInteger();
   @Inject
   private MainScreenPlayerAtlasCache atlasCache;
   @Inject
   private Config config;
   /**
    * Set by message 40 and reset to -1 by message 50; updateTitle reads only isBuffering and
    * isPlayOrStop, not this value.
    */
   private int bufferingPercent = 0;
   private boolean isBuffering = false;
   /**
    * True once playback has started (messages 10, 25 or 30); while true, the buffering text is
    * never shown even if isBuffering is set.
    */
   private boolean isPlayOrStop = false;

   /**
    * While true, listeners write new items into the BeforePrerollVideoLock fields instead of the
    * visible ones, so message 803 restores the newest item rather than the stale one.
    */
   private boolean playerLockForPrerollVideo = false;
   private String titleBeforePrerollVideoLock;
   private String subtitleBeforePrerollVideoLock;


   public NewRadioCurrentPlayingControl(UiController player, int controlId) {
      super(player, controlId);
   }

   @Override
   public void initialize() {
      super.initialize();
      // Fills the @Inject fields from the activity's injector; atlasCache, imageLoader and config
      // stay null until this runs, so loadImage must not be reached earlier.
      RoboGuice.injectMembers(((NewRadioPlayer)player).getActivity(), this);
   }

   private int imageSize;

   @Override
   public void setupView(UiCalculations ui, View contentView) {
      super.setupView(ui, contentView);

      ViewGroup v = (ViewGroup)contentView.findViewById(com.mirabex.tunekast3.R.id.text_layout);
      this.titleTextView = (AutoScrollingTextView)contentView.findViewById(com.mirabex.tunekast3.R.id.text_view);
      this.titleTextView.setCenteredText(true);
      this.subtitleTextView = (AutoScrollingTextView)contentView.findViewById(com.mirabex.tunekast3.R.id.subtitle_text_view);
      this.subtitleTextView.setCenteredText(true);
      player.getUiManager().asColor(UiManager.COLOR_PLAYER_TEXT);
      this.titleTextView.setTextColor(Color.BLACK);
      this.subtitleTextView.setTextColor(player.getAppContext().getResources().getColor(com.mirabex.tunekast3.R.color.color_orange_player_subtitle));

      this.currentPlayingImage = (ImageView)contentView.findViewById(com.mirabex.tunekast3.R.id.station_logo);
      this.currentPlayingImage.setClipToOutline(true);

      final View stationLayout = contentView.findViewById(com.mirabex.tunekast3.R.id.station_layout);
      // Both values are height dimensions scaled by UiCalculations and truncated to int.
      int defaultHeight = (int)ui.scaledHeightDimen(com.mirabex.tunekast3.R.dimen.p_new_player_height);
      int defaultLogoTopMargin = (int)ui.scaledHeightDimen(com.mirabex.tunekast3.R.dimen.p_new_player_station_logo_top_margin);

      RelativeLayout.LayoutParams stationLayoutParams = (RelativeLayout.LayoutParams)stationLayout.getLayoutParams();
      // The station box is made square, with its side equal to the player height.
      stationLayoutParams.height = defaultHeight;
      stationLayoutParams.width = defaultHeight;
      stationLayout.setLayoutParams(stationLayoutParams);

      // The logo is inset by the top margin on both sides; for example, a height of 100 and a
      // margin of 10 give an 80x80 image.
      imageSize = defaultHeight - defaultLogoTopMargin * 2;
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)currentPlayingImage.getLayoutParams();
      params.width = imageSize;
      params.height = imageSize;
      currentPlayingImage.setLayoutParams(params);

      int stationType = ((NewRadioPlayer)player).getStationProfile().getStationType();
      // Type 0 stations register for current-master updates; type 3 stations follow podcast
      // episodes; any other type gets no title source here.
      if (stationType == 0) {
         ((NewRadioPlayer)player).getCurrentPlayingManager().registerListener(currentMasterListener);
      }
      else if (stationType == 3) {
         // Posted so the episode listener is registered and the first item is applied on the
         // player handler's thread rather than during setupView.
         player.getHandler().post(new Runnable() {
            @Override
            public void run() {
               ((NewRadioPlayer)player).registerEpisodeChangedListener(sliderListener);
               DownloadItem downloadItem = player.getAudioController().podcastPlayerGetFirstItemToPlay();
               // Feeds the first playable episode through sliderListener so the text and cover
               // appear before any episode-change event arrives.
               sliderListener.setAndRun(downloadItem);
            }
         });
      }

      // The text layout's inner height is halved because the title and subtitle share it; for
      // example, a height of 120 with 10 px padding top and bottom searches a size for 50 px, and
      // the title then uses 0.65 and the subtitle 0.75 of that size.
      float textSize = ui.findTextSizeForHeight(((v.getLayoutParams().height - v.getPaddingTop() - v.getPaddingBottom()) / 2), player.getUiManager().getDefaultTypeface(), 0.3f);
      this.titleTextView.setTextSize((float)(textSize * 0.65));
      this.subtitleTextView.setTextSize((float)(textSize * 0.75));
      this.currentPlayingImage.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // The station type is read again at click time rather than taken from setup.
            int stationType = ((NewRadioPlayer)player).getStationProfile().getStationType();
            if (stationType == 0) {
               CurrentMaster master = ((NewRadioPlayer)player).getCurrentPlayingManager().getLastLoaded();
               // Only the first item of the last loaded master is opened, and only when the master
               // holds at least one item.
               if (master != null && master.getSize() > 0) {
                  CurrentMasterItem cmi = master.getCurrentMasterItem(0);
                  CurrentPlayingBlockController.handlerCurrentPlayingClick(((NewRadioPlayer)player)
                     .getActivity(), cmi);
               }
            }
            else if (stationType == 3) {
               DownloadItem downloadItem = player.getAudioController().getCurrentEpisode();
               if (downloadItem != null) {
                  // try to find media item by id
                  SliderMasterItem smi = NewRadioPlayer.getSliderItemByIdOrFirst(((NewRadioPlayer)player)
                     .getSlider(), downloadItem.getId());
                  CurrentPlayingBlockController.handlerCurrentPlayingClick(((NewRadioPlayer)player)
                     .getActivity(), smi);
               }
            }

         }
      });

      // The loading drawable stays until an atlas callback for the current request id replaces it.
      currentPlayingImage.setImageResource(com.mirabex.tunekast3.R.drawable.loading);
      // Restores the last known master on view creation, so a recreated view shows the current
      // cover and can recall its text without waiting for a new update.
      if (((NewRadioPlayer)player).getCurrentPlayingManager() != null) {
         CurrentMaster master = ((NewRadioPlayer)player).getCurrentPlayingManager().getLastLoaded();
         if (master != null) {
            CurrentMasterItem cmi = master.getCurrentMasterItem(0);
            if (cmi != null) {
               loadImage(cmi.getCellImageUrl(), cmi.getCellImageMd5());
               lastUsedCurrentPlayingTitle = cmi.getLine2();
               lastUsedCurrentPlayingSubtitle = cmi.getLine3();
            }
         }
      }
   }

   /**
    * Sets the visible text directly, ignoring the preroll lock, and leaves the lastUsed fields
    * untouched, so a later recallLastMasterItem returns to the radio item.
    */
   public void setViewStateFromPodcast(String currentTitle, String currentSubtitle, String imageUrl, String imageMd5) {
      this.currentTitle = currentTitle;
      this.currentSubtitle = currentSubtitle;

      loadImage(imageUrl, imageMd5);

      LogFactory.get().i("MainPlayerTestTitleChange", "title = " + currentTitle + " subtitle = " + currentSubtitle);
      player.getHandler().post(updateTitleRunnable);
   }

   /**
    * Restores the text and image from the last listener item; the fields may still be null if no
    * listener has delivered one yet.
    */
   public void recallLastMasterItem() {
      this.currentTitle = lastUsedCurrentPlayingTitle;
      this.currentSubtitle = lastUsedCurrentPlayingSubtitle;

      LogFactory.get().i("MainPlayerTestTitleChange", "title = " + currentTitle + " subtitle = " + currentSubtitle);
      loadImage(lastUsedCurrentPlayingImageUrl, lastUsedCurrentPlayingImageMd5);
      player.getHandler().post(updateTitleRunnable);
   }

   /**
    * Each call tags the view with a fresh random id and resets the retry budget, which makes any
    * earlier in-flight load stale; its callback and retries then stop at compareIdTag.
    */
   private void loadImage(String imageUrl, String imageMd5) {
      NotificationPlayer.updateNotificationImage(player.getAppContext(), imageUrl, imageMd5, null, NotificationPlayer.TYPE_RADIO);
      int id = new Random().nextInt();
      setIdTag(currentPlayingImage, id);
      setCountsTag(currentPlayingImage, MAX_COUNT_RETIES);
      internalLoadImage(currentPlayingImage, imageUrl, imageMd5, id, player.getHandler());
   }

   /**
    * Loads one image through the atlas cache; on a null drawable it retries after RELOAD_DELAY,
    * then tries the station's no-cover image, always keeping the original id so a newer loadImage
    * cancels the whole chain.
    */
   private void internalLoadImage(final ImageView view, final String imageUrl, final String md5, final int id, final HandlerWrapper handler) {
      // Checked before loading because a delayed retry may fire after a newer request has replaced
      // the tag.
      if (!compareIdTag(view, id)) {
         return;
      }

      atlasCache.loadOrGetDrawable(imageUrl, "player_current_playing", md5, null, null, true, null, new AtlasCache.LoadDrawableCallback() {
         @Override
         public void loaded(Drawable drawable, Object handle) {
            // Checked again in the callback, since the load completes later and the view may now
            // belong to a newer request.
            if (compareIdTag(view, id)) {
               if (drawable != null) {
                  view.setImageDrawable(drawable);
               }
               else {
                  view.setImageDrawable(atlasCache.getEmptyDrawable());
                  LogFactory.get().e(NewRadioCurrentPlayingControl.class, "drawable is null, using empty");
                  // Trace with the budget of 3: the failures at counts 3, 2 and 1 store 2, 1 and 0
                  // and schedule retries; at 0 the count becomes -1 and the no-cover URL is tried;
                  // a failure at -1 matches neither branch, so at most five loads run per request.
                  // A missing tag reads as 0 and goes straight to no-cover.
                  int count = getCountsTag(view, 0);
                  if (count > 0) {
                     LogFactory.get().e(NewRadioCurrentPlayingControl.class, "drawable is null, using empty, retrying count = " + count);
                     setCountsTag(view, --count);
                     if (handler != null) {
                        handler.postDelayed(new Runnable() {
                           @Override
                           public void run() {
                              internalLoadImage(view, imageUrl, md5, id, handler);
                           }
                        }, RELOAD_DELAY);
                     }
                  }
                  else if (count == 0) {
                     // means not loaded cover, should try default (no_cover)
                     setCountsTag(view, -1);
                     // The no-cover fallback only applies when the controller is a NewRadioPlayer,
                     // because the station profile comes from it.
                     if (player instanceof NewRadioPlayer) {
                        internalLoadImage(view, ((NewRadioPlayer)player).getStationProfile().getNoCoverUrl(),
                           ((NewRadioPlayer)player).getStationProfile().getNoCoverMd5(), id, handler);
                     }

                     LogFactory.get().e(NewRadioCurrentPlayingControl.class, "drawable is null, using empty or nocover, retrying count = " + count);
                  }
               }
            }
         }
      }, handler.getHandler());
   }

   /**
    * Returns def when the view is null or the tag is absent or not an Integer.
    */
   private int getCountsTag(View view, int def) {
      if (view != null) {
         Object obj = view.getTag(com.mirabex.tunekast3.R.id.left_tries);
         if (obj != null && Integer.class.isAssignableFrom(obj.getClass())) {
            Integer tries = (Integer)obj;
            if (tries != null) {
               def = tries;
            }
         }
      }

      return def;
   }

   private void setCountsTag(View view, int count) {
      if (view != null) {
         view.setTag(com.mirabex.tunekast3.R.id.left_tries, count);
      }
   }

   private void setIdTag(View view, int id) {
      if (view != null) {
         view.setTag(com.mirabex.tunekast3.R.id.random_number, id);
      }
   }

   /**
    * A missing or non-Integer tag counts as a mismatch, so an untagged view never accepts a
    * callback.
    */
   private boolean compareIdTag(View view, int id) {
      if (view != null) {
         Object obj = view.getTag(com.mirabex.tunekast3.R.id.random_number);
         if (obj != null && Integer.class.isAssignableFrom(obj.getClass())) {
            Integer tagId = (Integer)obj;
            if (tagId != null) {
               if (tagId == id) {
                  return true;
               }
            }
         }
      }

      return false;
   }

   private void updateTitle() {
      // The buffering text replaces the title only while buffering and before playback has
      // started; the subtitle is then blank.
      if (!isPlayOrStop && isBuffering) {
         setText(player.getAppContext().getString(com.mirabex.tunekast3.R.string.buffering_please_wait_title), "");
      }
      else {
         setText(currentTitle, currentSubtitle);
      }
   }

   @Override
   public void onMessage(int category, int what, Bundle data) {
      super.onMessage(category, what, data);

      // Only the what code is examined; category is passed to the superclass alone.
      switch (what) {
         // Codes 10 and 25 hide any error dialog and then fall through to 30, so they also mark
         // playback as started.
         case 10:
         case 25:
            player.getHandler().post(hideErrorRunnable);
            // no break: also mark as playing below
         case 30:
            isPlayOrStop = true;
            isBuffering = false;
            player.getHandler().post(updateTitleRunnable);
            break;
         // Entering buffering clears the playing flag, so updateTitle switches to the buffering
         // text.
         case 50:
            isPlayOrStop = false;
            isBuffering = true;
            bufferingPercent = -1;
            player.getHandler().post(updateTitleRunnable);
            break;
         case 40:
            // A percent of 100 or more ends buffering; any lower value, including values from an
            // empty bundle, keeps it on.
            bufferingPercent = data.getInt(MediaPlayerService.BUFFER_PERCENT);
            if (bufferingPercent >= 100) {
               isBuffering = false;
            }
            else {
               isBuffering = true;
            }
            player.getHandler().post(updateTitleRunnable);
            break;
         case 301:
            player.getHandler().post(hideErrorRunnable);
            player.getHandler().post(new Runnable() {
               @Override
               public void run() {
               }
            });
            break;
         // Shows the stream error dialog on the handler; a second 100 while the dialog is up only
         // logs.
         case 100:
            player.getHandler().post(showErrorRunnable);
            break;
         case 300:
            player.getHandler().post(hideErrorRunnable);
            player.getHandler().post(new Runnable() {
               @Override
               public void run() {
                  // Scrolling stops on the handler thread because it touches the view.
                  titleTextView.stopScrolling();
               }
            });
            break;
         // Unlike other cases, updateTitle runs here directly on the calling thread rather than
         // being posted.
         case 800:
            synchronized (player) {
               currentTitle = player.getAppContext().getString(com.mirabex.tunekast3.R.string.player_current_playing_load_preroll_text);
               currentSubtitle = "";
               updateTitle();
            }
            break;
         // Returns the text to the last listener item once the preroll text is no longer needed.
         case 801:
            synchronized (player) {
               currentTitle = lastUsedCurrentPlayingTitle;
               currentSubtitle = lastUsedCurrentPlayingSubtitle;
               updateTitle();
            }
            break;
         // The visible text is saved before showing the preroll text; 803 restores the saved copy,
         // which listeners keep updating while the lock is set.
         case 802:
            synchronized (player) {
               playerLockForPrerollVideo = true;
               titleBeforePrerollVideoLock = currentTitle;
               subtitleBeforePrerollVideoLock = currentSubtitle;
               currentTitle = player.getAppContext().getString(com.mirabex.tunekast3.R.string.player_current_playing_load_preroll_text);
               currentSubtitle = "";
               updateTitle();
            }
            break;
         case 803:
            synchronized (player) {
               playerLockForPrerollVideo = false;
               currentTitle = titleBeforePrerollVideoLock;
               currentSubtitle = subtitleBeforePrerollVideoLock;
               updateTitle();
            }
            break;
      }
   }

   /**
    * At most one error dialog exists at a time; the field is cleared on dismiss or on hide.
    */
   private AlertDialog errorDialog;

   private Runnable showErrorRunnable = new Runnable() {
      @Override
      public void run() {
         synchronized (this) {
            if (errorDialog == null) {
               // No dialog is shown in car mode, and the field stays null, so a later error can
               // try again.
               if (!AutoHelper.isCarMode(((NewRadioPlayer)player).getActivity())) {
                  errorDialog = new AlertDialog.Builder(((NewRadioPlayer)player).getActivity())
                     .setTitle(com.mirabex.tunekast3.R.string.stream_error_title)
                     .setMessage(com.mirabex.tunekast3.R.string.stream_error_message)
                     .setPositiveButton(com.mirabex.tunekast3.R.string.ok_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                           player.getHandler().post(hideErrorRunnable);
                        }
                     }).create();
                  // Clearing the field on dismiss, including the OK button path, lets the next
                  // stream error open a new dialog.
                  errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                     @Override
                     public void onDismiss(DialogInterface dialogInterface) {
                        synchronized (NewRadioCurrentPlayingControl.this) {
                           errorDialog = null;
                        }
                     }
                  });
                  errorDialog.show();
               }
            }
            else {
               LogFactory.get().e(NewRadioCurrentPlayingControl.class, "Need to show Stream connection error, but looks like dialog already on screen");
            }
         }
      }
   };

   private Runnable hideErrorRunnable = new Runnable() {
      @Override
      public void run() {
         synchronized (this) {
            if (errorDialog != null) {
               errorDialog.dismiss();
               errorDialog = null;
            }
         }
      }
   };

   /**
    * Writes straight to the views, so callers must be on the thread that owns them, as the posted
    * runnables are.
    */
   public void setTitle(String title, String subtitle) {
      titleTextView.setText(title);
      subtitleTextView.setText(subtitle);
   }

   /**
    * Builds the one-line notification text: ("A", "B") gives "A - B", ("", "B") gives "B", ("A",
    * "") gives "A", and two empty or null parts give "".
    */
   public static String concatTitleAndSubtitle(String title, String subtitle) {
      String textForWidget;
      if (TextUtils.isEmpty(title)) {
         if (TextUtils.isEmpty(subtitle)) {
            textForWidget = "";
         }
         else {
            textForWidget = subtitle;
         }
      }
      else {
         textForWidget = title;
         if (!StringUtils.isEmpty(subtitle)) {
            textForWidget += " - " + subtitle;
         }
      }
      return textForWidget;
   }

   /**
    * Updates both text views and sends the joined text to the radio notification.
    */
   public void setText(final String title, final String subtitle) {
      final String textForWidget = concatTitleAndSubtitle(title, subtitle);
      setTitle(title, subtitle);
      NotificationPlayer.updateNotificationText(player.getAppContext(), textForWidget, null, NotificationPlayer.TYPE_RADIO);
   }

   private RunnableWithParams<DownloadItem> sliderListener = new RunnableWithParams<DownloadItem>() {
      @Override
      public void run() {
         DownloadItem downloadItem = getParam();
         // Null items and episodes with both title and description empty are ignored, so the
         // previous text stays on screen.
         if (downloadItem == null ||
            (TextUtils.isEmpty(downloadItem.getEpisode().getEpisodeTitle()) &&
               TextUtils.isEmpty(downloadItem.getEpisode().getEpisodeDescription()))) {
            return;
         }

         synchronized (player) {
            lastUsedCurrentPlayingTitle = downloadItem.getEpisode().getEpisodeTitle();
            lastUsedCurrentPlayingSubtitle = downloadItem.getEpisode().getEpisodeDescription();

            // While the preroll lock is set, the new episode is saved for the restore at 803
            // instead of replacing the preroll text.
            if (playerLockForPrerollVideo) {
               titleBeforePrerollVideoLock = downloadItem.getEpisode().getEpisodeTitle();
               subtitleBeforePrerollVideoLock = downloadItem.getEpisode().getEpisodeDescription();
            }
            else {
               currentTitle = downloadItem.getEpisode().getEpisodeTitle();
               currentSubtitle = downloadItem.getEpisode().getEpisodeDescription();
            }

         }

         // The cover comes from the podcast image, not from the episode.
         loadImage(downloadItem.getPodcastImgUrl(), downloadItem.getPodcastImgMd5());
         player.getHandler().post(updateTitleRunnable);
      }
   };

   private RunnableWithParams<CurrentMaster> currentMasterListener = new RunnableWithParams<CurrentMaster>() {
      @Override
      public void run() {
         // Updates are skipped while the audio controller reports an episode, so radio metadata
         // does not overwrite podcast text.
         if (getParam() != null && getParam().getSize() > 0 && !player.getAudioController().isEpisode()) {
            // Don't update title and image for each element

            final CurrentMasterItem cmi = getParam().getCurrentMasterItem(0);
            // Empty lines leave every text field unchanged, but the title is still re-posted and
            // the item's image is still loaded below.
            if (TextUtils.isEmpty(cmi.getLine2()) && TextUtils.isEmpty(cmi.getLine3())) {
               //Do nothing
            }
            else {
               synchronized (player) {
                  lastUsedCurrentPlayingTitle = cmi.getLine2();
                  lastUsedCurrentPlayingSubtitle = cmi.getLine3();
                  lastUsedCurrentPlayingImageUrl = cmi.getCellImageUrl();
                  lastUsedCurrentPlayingImageMd5 = cmi.getCellImageMd5();
                  if (playerLockForPrerollVideo) {
                     titleBeforePrerollVideoLock = cmi.getLine2();
                     subtitleBeforePrerollVideoLock = cmi.getLine3();
                  }
                  else {
                     currentTitle = cmi.getLine2();
                     currentSubtitle = cmi.getLine3();
                  }
               }
            }

            player.getHandler().post(updateTitleRunnable);
            loadImage(cmi.getCellImageUrl(), cmi.getCellImageMd5());
         }
      }
   };

   /**
    * One shared runnable posted by every path that changes the title state, so updateTitle runs on
    * the player handler.
    */
   private Runnable updateTitleRunnable = new Runnable() {
      @Override
      public void run() {
         updateTitle();
      }
   };

   /**
    * Fixed display name of this control.
    */
   @Override
   public String getName() {
      return "Current playing Text";
   }
}
