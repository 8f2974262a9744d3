/*
 * Turns a PageMasterItem into block data made of display lines and keeps each block it creates in
 * a map keyed by a factory-issued id. It also passes activity pause and resume, and ad show and
 * hide events, on to those blocks. initialize must run before anything else, because
 * createBlockData, registerBlock and clear all use the factory it stores. Subclasses supply the
 * line type, view holders, UI updates and preloading. The setupTitle and setupMore helpers fill
 * the shared title and "more" cells from the page item.
 */
package com.mirabex.tunekast3.verticalui;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.axhive.logging.LogFactory;

import java.util.HashMap;

import roboguice.RoboGuice;

public class BlockItemController implements VerticalUiController.ActivityListener {

    /**
     * Holds every block added through registerBlock, keyed by its id. The lifecycle and ad methods
     * iterate it, and clear empties it.
     */
    protected HashMap<Integer, VereticalUiBlockData> dataMap = new HashMap<Integer, VereticalUiBlockData>();
    protected int type;
    protected BlockFactory factory;
    /**
     * Tracks whether this controller is registered as a listener, so that repeated register or
     * unregister calls reach the VerticalUiController at most once.
     */
    protected boolean activityListenerRegistered = false;
    public static final int CAROUSEL_TEXT_LINES_IN_CELL = 3;
	public static final int DEFAULT_TEXT_LINES_IN_CELL = 4;
    public static final int PLAYLIST_LINES_IN_CELL = 4;
	public static final int RSS_TEXT_IMAGE_LINES_IN_CELL = 4;
    public static final int PLAYLIST_LINES_FOR_TITLE = 2;
	public static final int PLAYLIST_LINES_FOR_SUBTITLE = 2;
    public static final int PODCAST_LINES_FOR_TITLE = 4;
	public static final int PODCAST_LINES_IN_CELL = 4;

	public static final int WEB_TEXT_LINES_IN_CELL = 3;

	
    /**
     * The factory must be non-null here, since member injection uses its context.
     */
    public void initialize(BlockFactory factory, int type) {
        this.type = type;
        this.factory = factory;
        RoboGuice.injectMembers(factory.getContext(), this);
    }

    public BlockFactory getFactory() {
        return factory;
    }

    protected VereticalUiBlockData newBlockDataData(PageMasterItem pageItem) {
        VereticalUiBlockData data = new VereticalUiBlockData(this, pageItem);
        registerBlock(data);
        return data;
    }

    /**
     * The id is assigned before the put, so the map key always equals data.getId().
     */
    protected void registerBlock(VereticalUiBlockData data) {
        data.setId(factory.getNextBlockDataId());
        dataMap.put(data.getId(), data);
    }

    public VereticalUiBlockData createBlockData(PageMasterItem pageItem) {
        VereticalUiBlockData data = newBlockDataData(pageItem);
        data.pageItem = pageItem;
        // When the item's content type is local and no location is available yet, the block is
        // returned with no lines, though it is still registered in dataMap.
        boolean empty = false;
        // local content gets no lines while no location is known
        if((BlockFactory.LayoutContentTypes.fromString(pageItem.getLayoutContentType())==BlockFactory.LayoutContentTypes.CONTENT_LOCAL)
        &&(getFactory().getMainActivity().getLocationProvider().location()==null)) {
            empty = true;
        }                      
	   if(!empty) {
            // acc gives each line the running sum of the styles of the lines before it. For parsed
            // styles {2,3,1}, the data indices are 0, 2 and 5. Line height is screen width divided
            // by the style, so a 1080-pixel width with style 3 gives 360.
            int acc = 0;
            for(int i = 0; i<pageItem.getParsedLayoutStyle().length; i++) {
                VerticalUiLine line = new VerticalUiLine();
                line.setController(this);
                line.setData(data);
                line.setBlockStart(false);
                line.setViewHolder(null);
                line.setLineStyle(pageItem.getParsedLayoutStyle()[i]);
                line.setDataIndex(acc);
                // The local view type combines the line style, the content block type looked up by
                // name, and this controller's getLineType.
                line.setType(BlockFactory.getLocalId(true, pageItem.getParsedLayoutStyle()[i], factory.getContentBlockTypeByName(pageItem.getLayoutContent()), getLineType(pageItem)));
                acc+=line.getLineStyle();
                line.setLineHeight(factory.getUiCalculations().getScreenWidth()/line.getLineStyle());
                data.getLines().add(line);
            }
	   }        
        return data;
    }
    protected void setupTitle(View v, VerticalUiLine line) {
      if (v instanceof VerticalViewTitleCell) {
         VerticalViewTitleCell ttCell = (VerticalViewTitleCell) v;
         PageMasterItem pageItem = line.getData().getPageItem();
         // A text title takes priority. The image URL is consulted only when the text title is
         // empty.
         if (!TextUtils.isEmpty(pageItem.getLayoutTitle())) {
             ttCell.getTitleImageView().setVisibility(View.GONE);
             ttCell.getTitleTextView().setText(pageItem.getLayoutTitle());
             factory.getUiCalculations().setup(R.id.block_id_title_cell, ttCell);
         } else {
        	 String headTitleUrl = pageItem.getLayoutTitleImageUrl();
        	 String headTitleMD5 = pageItem.getLayoutTitleImageMd5();
        	 LogFactory.get().i("new title new title", "head title url = "+headTitleUrl);
             if(!TextUtils.isEmpty(headTitleUrl)){
            	 factory.verticalUi().refreshImageBackground(ttCell.getTitleImageView()); 
            	 ttCell.getTitleTextView().setText("");
            	 ttCell.getTitleImageView().setVisibility(View.VISIBLE);
            	 
            	 // Only the image title gets default_margin as top and bottom padding. The left
            	 // and right padding keep their current values.
            	 v.setPadding(v.getPaddingLeft(), 
            			 factory.getUiCalculations().dimenInPixels(com.mirabex.tunekast3.R.dimen.default_margin), 
            			 v.getPaddingRight(), 
            			 factory.getUiCalculations().dimenInPixels(com.mirabex.tunekast3.R.dimen.default_margin));
            	 // The task name combines the item type decoded from the line's local id with the
            	 // line's data index, so title loads for different lines get distinct names.
            	 String taskName = "head_title_"+BlockFactory.getItemTypeFromLocalId(line.getType())+"_y"+line.getDataIndex();
            	 LogFactory.get().i(BlockItemController.class, "titleimg url = " + headTitleUrl);
            	 getFactory().verticalUi().newLoadImage(taskName,
						headTitleUrl,
						headTitleMD5,
						ttCell.getTitleImageView(),
						factory.verticalUi().getHeadTitlesMasterAtlasCache(),
						null,
						 factory.getUiCalculations().dimenInPixels(R.dimen.n_vertical_title_image_on_top_cell_height));
            }else{
            	ttCell.getTitleImageView().setVisibility(View.GONE);
            	ttCell.getTitleTextView().setText("");            	
                // With neither a text title nor an image URL, the cell is hidden and its layout
                // height is set to 0, so it takes no space.
                ViewGroup.LayoutParams lpar = ttCell.getLayoutParams();
                lpar.height = 0;
            }
         }
      } 
    }

    /**
     * The base version reports TYPE_ERROR_FAKE. Subclasses override it so their lines get a real
     * type inside the local id built in createBlockData.
     */
    protected int getLineType(PageMasterItem pageItem) {
        return BlockFactory.LineTypes.TYPE_ERROR_FAKE;
    }

    @Override
    public void onResume(Activity activity) {
        // Resumes every registered block, ad blocks included.
        for(VereticalUiBlockData i: dataMap.values()) {
            i.resume();
        }
    }

    @Override
    public void onPause(Activity activity) {
        for(VereticalUiBlockData i: dataMap.values()) {
            i.pause();
        }
    }

    @Override
    public void hideAd() {
        // Only AdBlockData entries are affected. They are paused here and resumed in showAd, and
        // other blocks keep their state.
        for(VereticalUiBlockData data: dataMap.values()) {
            if(data instanceof AdBlockData) {
                data.pause();
            }
        }
    }

    @Override
    public void showAd() {
        for(VereticalUiBlockData data: dataMap.values()) {
            if(data instanceof AdBlockData) {
                data.resume();
            }
        }
    }

    /**
     * Unregisters from the UI controller first, so no further lifecycle callbacks arrive. Then
     * each block clears itself before the map is emptied.
     */
    public void clear() {
        unregisterActivityListener(factory.verticalUi());
        for(VereticalUiBlockData i: dataMap.values()) {
            i.clear();
        }
        dataMap.clear();
    }

    public void registerActivityListener(VerticalUiController controller) {
        if(!activityListenerRegistered) {
            controller.registerActivityListener(this);
            activityListenerRegistered = true;
        }
    }

    public void unregisterActivityListener(VerticalUiController controller) {
        if(activityListenerRegistered) {
            controller.unregisterActivityListener(this);
            activityListenerRegistered = false;
        }
    }

    /**
     * Copies the more-link fields from the page item into the cell and marks it ready before
     * applying the standard more-cell layout. The next-screen title serves both as the title and
     * as line1.
     */
    protected void setupMore(VerticalUiLine line, VerticalViewMoreCell moreCell) {
        PageMasterItem pageItem = line.getData().getPageItem();
        moreCell.setUrl(pageItem.getLayoutMoreUrl());
        moreCell.setSrcUrl(pageItem.getLayoutSrcUrl());
        moreCell.setDestType(pageItem.getLayoutMoreDest());
        moreCell.setNextScreenTitle(pageItem.getLayoutNxtScrnTitle());
        moreCell.setLine1(pageItem.getLayoutNxtScrnTitle());
        moreCell.setAnalyticsEvent(pageItem.getEventName());
        moreCell.setReady(true);
        factory.getUiCalculations().setup(R.id.block_id_more_cell, moreCell);
    }

    protected void setupMoreForRss(VerticalUiLine line, VerticalViewMoreCell moreCell) {
        // Builds a newline-separated list: the single more URL first, then each non-empty entry of
        // the more URL list, each followed by a newline. For "a" and ["", "b"], the result is
        // "a\nb\n".
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(line.getData().getPageItem().getLayoutMoreUrl())) {
            sb.append(line.getData().getPageItem().getLayoutMoreUrl());
            sb.append('\n');
        }
        for (int i = 0; i < line.getData().getPageItem().getLayoutMoreUrls().size(); i++) {
            if (!TextUtils.isEmpty(line.getData().getPageItem().getLayoutMoreUrls().get(i))) {
                sb.append(line.getData().getPageItem().getLayoutMoreUrls().get(i));
                sb.append('\n');
            }
        }
        moreCell.setUrl(sb.toString());
        moreCell.setSrcUrl(line.getData().getPageItem().getLayoutSrcUrl());
        moreCell.setData(line);
        moreCell.setReady(true);
        moreCell.setDestType(line.getData().getPageItem().getLayoutMoreDest());
        moreCell.setLine1(line.getData().getPageItem().getLayoutNxtScrnTitle());
        moreCell.setAnalyticsEvent(line.getData().getPageItem().getEventName());

		// The last-elements style is set to 2 before the parsed layout style is copied in. Unlike
		// setupMore, the cell also receives the line and this style object.
		RssBlockController.RssBlockStyle style = new RssBlockController.RssBlockStyle();
		style.setLastElementsStyle((short) 2);
		style.copyStyleFrom(line.getData().getPageItem().getParsedLayoutStyle());
		moreCell.setExtendedData(style);
        factory.getUiCalculations().setup(R.id.block_id_more_cell, moreCell);
    }

    /**
     * The base controller creates no holder and returns null. Controllers whose lines need views
     * must override this.
     */
    public VerticalUiViewHolder createHolder(MainScreenRecyclerAdapter mainScreenRecyclerAdapter, ViewGroup parent, int type, int lineType, int itemsCount, boolean showText) {
        return null;
    }

    /**
     * Does nothing by default. Subclasses refresh the given line's views here.
     */
    public void updateUi(VerticalUiLine line) {
    }

    /**
     * Does nothing by default. Subclasses may fetch a block's content ahead of display.
     */
    public void preloadData(VereticalUiBlockData data) {
    }
}
