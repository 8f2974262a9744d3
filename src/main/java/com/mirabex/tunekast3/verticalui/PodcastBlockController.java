/*
 * Builds and draws a podcast block for the vertical recycler list. createBlockData takes the
 * content lines already in the block data, puts a heading line (share or title) and a search line
 * in front of them, and adds a "more" line at the end. createHolder inflates a view for each line
 * type. updateUi binds each view according to the block data's state: state 0 does nothing, state
 * 1 clears, and state 2 fills in data. setupCell loads one playlist cell with its text, links,
 * images and pre-roll ad extras. Blocks are created as PodcastBlockData, which preloadData casts
 * back to start polling.
 */
package com.mirabex.tunekast3.verticalui;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.models.PodcastCellItem;
import com.mirabex.tunekast3.models.PodcastCellMaster;
import com.mirabex.tunekast3.parsers.AdInterstitialDataParser;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.utils.calculations.TypedUiCalculation;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.utils.calculations.VerticalUiCellCalculation;
import com.axhive.logging.LogFactory;

/**
 * Controller for podcast blocks, where each content line is a row of lineStyle playlist cells
 * placed side by side.
 */
public class PodcastBlockController extends BlockItemController {

    /**
     * Creates the block data bound to this controller and registers it before returning it, so the
     * block is known to the controller as soon as it exists.
     */
    @Override
    protected VereticalUiBlockData newBlockDataData(PageMasterItem pageItem) {
        PodcastBlockData bData = new PodcastBlockData(this, pageItem);
        registerBlock(bData);
        return bData;
    }

    /**
     * The cast assumes every block handed here came from newBlockDataData; a block of another
     * class would throw ClassCastException.
     */
    @Override
    public void preloadData(VereticalUiBlockData block) {
        ((PodcastBlockData) block).startPolling();
    }

    @Override
    public VereticalUiBlockData createBlockData(PageMasterItem pageItem) {
        // Lines already present in bData after this call are the content lines; everything below
        // adds synthetic lines around them.
        VereticalUiBlockData bData = super.createBlockData(pageItem);

        String titleStr = pageItem.getLayoutTitle();
        String titlePicUrl = pageItem.getLayoutImageUrl();
        // contentType is resolved once and packed into the local id of every synthetic line built
        // below.
        int contentType = factory.getContentBlockTypeByName(pageItem.getLayoutContent());

        VerticalUiLine shareLine = null;
        boolean shareLineLoaded = false;
        if (pageItem.isLayoutShare()) {
            int layoutShareType = BlockFactory.LayoutContentTypes.fromString(pageItem.getLayoutContentType());
            // Only Facebook or Twitter share types produce a share line; any other share type
            // falls through to the title check.
            if (layoutShareType == BlockFactory.LayoutContentTypes.CONTENT_SHARE_FACEBOOK || layoutShareType == BlockFactory.LayoutContentTypes.CONTENT_SHARE_TWITTER) {
                shareLine = new VerticalUiLine();
                shareLine.setController(this);
                shareLine.setData(bData);
                // Style 1 means a single-item line, unlike content rows, whose style is their cell
                // count.
                shareLine.setLineStyle(1);
                int lineType = (layoutShareType == BlockFactory.LayoutContentTypes.CONTENT_SHARE_FACEBOOK) ? BlockFactory.LineTypes.TYPE_SHARE_WITH_FACEBOOK : BlockFactory.LineTypes.TYPE_SHARE_WITH_TWITTER;
                // getLocalId packs the flag, style, content type and line type into one id;
                // updateUi and createHolder later recover the line type from it.
                shareLine.setType(BlockFactory.getLocalId(true, shareLine.getLineStyle(), contentType, lineType));
                shareLine.setLineHeight(getFactory().getUiCalculations().get(R.id.block_id_share_cell, CalculationTypes.Height));
                shareLineLoaded = true;
            }
        }

        // The share line, when present, takes the place of the title line.
        VerticalUiLine headingLine = shareLine;
        // A title line needs either a title or a title image; for example an empty title with a
        // non-empty image URL still creates one.
        if (!shareLineLoaded && (!TextUtils.isEmpty(titleStr) || !TextUtils.isEmpty(titlePicUrl))) {
            headingLine = new VerticalUiLine();
            headingLine.setController(this);
            headingLine.setData(bData);
            headingLine.setLineStyle(1);
            headingLine.setType(BlockFactory.getLocalId(true, headingLine.getLineStyle(), contentType, BlockFactory.LineTypes.TYPE_COMMON_TITLE));
            TypedUiCalculation calc = (TypedUiCalculation) factory.getUiCalculations().getCalculation(R.id.block_id_title_cell);
            // The cast requires the calculation registered under block_id_title_cell to be a
            // TypedUiCalculation; its cached height is used as is.
            headingLine.setLineHeight(calc.getCached(CalculationTypes.Height));
        }

        VerticalUiLine searchLine = new VerticalUiLine();
        searchLine.setController(this);
        searchLine.setData(bData);
        searchLine.setLineStyle(1);
        searchLine.setType(BlockFactory.getLocalId(true, searchLine.getLineStyle(), contentType, BlockFactory.LineTypes.TYPE_PODCAST_SEARCH_CELL));
        TypedUiCalculation calc = (TypedUiCalculation) factory.getUiCalculations().getCalculation(R.id.block_id_podcast_search_cell);
        // The search line's height includes both margins, so for example a top margin of 8, height
        // of 48 and bottom margin of 8 give 64.
        searchLine.setLineHeight(calc.getCached(CalculationTypes.TopMargin) + calc.getCached(CalculationTypes.Height) + calc.getCached(CalculationTypes.BottomMargin));

        boolean bLinesParsed = false;
        // Synthetic lines are added only when content lines exist; for an empty block the heading,
        // search and more lines are all left out.
        if (bData.getLines().size() > 0) {
            bLinesParsed = true;

            // When text is displayed, the content line heights are recomputed for
            // PODCAST_LINES_IN_CELL text lines; this runs before the insertions below, so only
            // content lines are resized.
            if (pageItem.getLayoutDisplayText() == 1) {
                UiCalculations calculator = factory.getUiCalculations();
                VerticalUiCellCalculation calculation = (VerticalUiCellCalculation) calculator.getCalculation(R.id.n_vertical_cell_id);
                for (VerticalUiLine line : bData.getLines()) {
                    line.setLineHeight(calculation.calculateLineItemHeight(calculator, line.getLineStyle(), PODCAST_LINES_IN_CELL));
                }
            }

            // Inserting at 0 and then at 1 gives the order heading, search, content.
            if (null != headingLine){
                bData.getLines().add(0, headingLine);
                bData.getLines().add(1, searchLine);
            }
            else
                bData.getLines().add(0, searchLine);
        }

        // The first line gets the block-start flag. After the insertions this is the heading or
        // the search line; an empty block is skipped.
        if (bData.getLines().size() > 0)
            bData.getLines().get(0).setBlockStart(true);

        if (bLinesParsed) {
            // A more line is added when either a single more URL or at least one entry in the URL
            // list exists; getLayoutMoreUrls() must not return null here.
            if (!TextUtils.isEmpty(pageItem.getLayoutMoreUrl()) || pageItem.getLayoutMoreUrls().size() > 0) {
                VerticalUiLine moreLine = new VerticalUiLine();
                moreLine.setController(this);
                moreLine.setData(bData);
                moreLine.setLineStyle(1);
                moreLine.setType(BlockFactory.getLocalId(true, moreLine.getLineStyle(), contentType, BlockFactory.LineTypes.TYPE_COMMON_MORE));
                moreLine.setLineHeight(getFactory().getUiCalculations().get(R.id.block_id_more_cell, CalculationTypes.Height));
                // Appended last, so the more line always ends the block.
                bData.getLines().add(moreLine);
            }
        }

        return bData;
    }

    @Override
    public VerticalUiViewHolder createHolder(MainScreenRecyclerAdapter adapter, ViewGroup vGroup, int type, final int lineType, int lineStyle, boolean showText) {
        VerticalItemView block = null;

        // Builds a view according to the line type decoded from the local id; each branch matches
        // one of the line kinds created in createBlockData or getLineType.
        if (lineType == BlockFactory.LineTypes.TYPE_COMMON_MORE) {
            block = (VerticalViewMoreCell) factory.getInflater().inflate(R.layout.vertical_view_more, null);
            factory.getMainActivity().getUiManager().setDefaultFontForView(block);
            block.initialize();

            RecyclerView.LayoutParams layoutParam = factory.getLayoutManager().generateDefaultLayoutParams();
            layoutParam.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParam.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            block.setLayoutParams(layoutParam);
            ((VerticalViewMoreCell) block).setNextScreenTitle("");
            // Registers the view under block_id_more_cell, the same id whose Height
            // createBlockData reads for the more line.
            factory.getUiCalculations().setup(R.id.block_id_more_cell, block);
        } 
        else if (lineType == BlockFactory.LineTypes.TYPE_PODCAST_SEARCH_CELL) {
            VerticalViewPodcastSearchCell searchCell = (VerticalViewPodcastSearchCell) factory.getInflater().inflate(R.layout.vertical_view_podcast_search_cell, null);
            factory.getMainActivity().getUiManager().setDefaultFontForView(searchCell);
            searchCell.initialize();

            RecyclerView.LayoutParams layoutParam = factory.getLayoutManager().generateDefaultLayoutParams();
            // The search cell gets the default margin on the left and right; its width and height
            // stay at the layout manager's defaults.
            layoutParam.leftMargin = layoutParam.rightMargin = factory.getUiCalculations().dimenInPixels(R.dimen.default_margin);
            searchCell.setLayoutParams(layoutParam);

            block = searchCell;
            factory.getUiCalculations().setup(R.id.block_id_podcast_search_cell, block);
        } 
        else if (lineType == BlockFactory.LineTypes.TYPE_PLAYLIST_CELL) {
            UiCalculations calculator = factory.getUiCalculations();
            VerticalUiCellCalculation calculation = (VerticalUiCellCalculation) calculator.getCalculation(R.id.n_vertical_cell_id);
            block = new VerticalItemView(getFactory().getContext());
            int imageSize = calculation.getImageSize(calculator, lineStyle);
            // Stores the square image size on the view; updateUi reads this pair back as the image
            // width and height for setupCell.
            block.setTag(R.id.block_view_size_id_tag, new Pair<>(imageSize, imageSize));
            int titleHeight = (int) factory.getUiCalculations().dimen(R.dimen.n_vertical_title_image_cell_height);
            // The outer view is sized by setupLineItem, using the title image height and the same
            // PODCAST_LINES_IN_CELL count that createBlockData uses for line heights.
            block.setLayoutParams(calculation.setupLineItem(calculator, lineStyle, PODCAST_LINES_IN_CELL, titleHeight, factory.getLayoutManager().generateDefaultLayoutParams()));

            block.initialize();

            // Child 0 of the block is this horizontal container, and updateUi relies on that
            // position.
            LinearLayout container = new LinearLayout(getFactory().getContext());
            container.setOrientation(LinearLayout.HORIZONTAL);
            block.addView(container);
            int cellHeight = calculation.getItemHeight(calculator, titleHeight, imageSize, PODCAST_LINES_IN_CELL);
            // One cell is made per item in the row, so lineStyle 3 gives three cells. updateUi
            // matches child index i to item dataIndex + i.
            for (int i = 0; i < lineStyle; i++) {
                VerticalViewPlaylistCell cell = (VerticalViewPlaylistCell) factory.getInflater().inflate(R.layout.vertical_view_playlist_cell, null);
                factory.getMainActivity().getUiManager().setDefaultFontForView(cell);
                cell.setLayoutParams(calculation.setupCellView(new LinearLayout.LayoutParams(imageSize, cellHeight)));
                container.addView(cell);
                cell.initialize();
                // The image view inside each cell is forced to an imageSize square, whatever size
                // the layout declares.
                RelativeLayout.LayoutParams layParams = (RelativeLayout.LayoutParams) cell.getImageView().getLayoutParams();
                layParams.height = imageSize;
                layParams.width = imageSize;
                cell.getImageView().setLayoutParams(layParams);
                cell.setMaxTextViewLines(PODCAST_LINES_IN_CELL);
            }
        }
        else if (lineType == BlockFactory.LineTypes.TYPE_COMMON_TITLE){
            // The title cell keeps the layout manager's default params and is not registered with
            // a calculation here.
            block = (VerticalViewTitleCell) factory.getInflater().inflate(R.layout.vertical_view_title, null);
            factory.getMainActivity().getUiManager().setDefaultFontForView(block);
            block.initialize();
            RecyclerView.LayoutParams layoutParam = factory.getLayoutManager().generateDefaultLayoutParams();
            block.setLayoutParams(layoutParam);
        }
        else if (lineType == BlockFactory.LineTypes.TYPE_SHARE_WITH_TWITTER || lineType == BlockFactory.LineTypes.TYPE_SHARE_WITH_FACEBOOK) {
            if (lineType == BlockFactory.LineTypes.TYPE_SHARE_WITH_TWITTER) {
                VerticalViewShareWithTwitterCell shareCell = (VerticalViewShareWithTwitterCell) factory.getInflater().inflate(R.layout.vertical_view_share_twitter_cell, null);
                factory.getMainActivity().getUiManager().setDefaultFontForView(shareCell);
                block = shareCell;
            } else if (lineType == BlockFactory.LineTypes.TYPE_SHARE_WITH_FACEBOOK) {
                VerticalViewShareWithFacebookCell shareCell = (VerticalViewShareWithFacebookCell) factory.getInflater().inflate(R.layout.vertical_view_share_fb_cell, null);
                factory.getMainActivity().getUiManager().setDefaultFontForView(shareCell);
                block = shareCell;
            }
            // Both share variants get full width, content height and the shared
            // block_id_share_cell calculation, whose Height also sizes the share line.
            if (null != block) {
                block.initialize();
                RecyclerView.LayoutParams layoutParam = factory.getLayoutManager().generateDefaultLayoutParams();
                layoutParam.width = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParam.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                block.setLayoutParams(layoutParam);
                factory.getUiCalculations().setup(R.id.block_id_share_cell, block);
            }
        }

        // The same view is both wrapped by the holder and stored as its block view, which updateUi
        // reads through getBlockView.
        VerticalUiViewHolder result = new VerticalUiViewHolder(block);
        result.setController(this);
        result.setAdapter(adapter);
        result.setBlockView(block);
        return result;
    }

    @Override
    public void updateUi(VerticalUiLine line) {
        VerticalItemView block = line.getViewHolder().getBlockView();
        int lineType = BlockFactory.getLineTypeFromLocalId(line.getType());

        // Lines with no data, or data in state 0, are left untouched.
        if (line.getData() == null || line.getData().getState() == 0) {
            return;
        } else if (line.getData().getState() == 1) {
            if (lineType == BlockFactory.LineTypes.TYPE_PLAYLIST_CELL) {
                if (block != null) {
                    // The container is child 0, as built in createHolder.
                    LinearLayout container = (LinearLayout) block.getChildAt(0);
                    for (int i = 0; i < container.getChildCount(); i++) {
                        VerticalViewPlaylistCell cell = (VerticalViewPlaylistCell) container.getChildAt(i);
                        cell.clearBlockData();
                    }
                }
            } else if (lineType == BlockFactory.LineTypes.TYPE_PODCAST_SEARCH_CELL) {
                block.clearBlockData();
            } else if (lineType == BlockFactory.LineTypes.TYPE_COMMON_TITLE) {
                block.clearBlockData();
            } else if (lineType == BlockFactory.LineTypes.TYPE_COMMON_MORE) {
                setupMore(line, (VerticalViewMoreCell) block);
            }
        } else if (line.getData().getState() == 2) {
            if (lineType == BlockFactory.LineTypes.TYPE_PLAYLIST_CELL) {
                PodcastCellMaster cellMaster = (PodcastCellMaster) line.getData().getModel();
                // A negative dataIndex or a missing model leaves the row as it is.
                if (line.getDataIndex() >= 0 && null != cellMaster) {
                    LinearLayout container = (LinearLayout) block.getChildAt(0);
                    Pair<Integer, Integer> sizes = (Pair<Integer, Integer>) block.getTag(R.id.block_view_size_id_tag);

                    for (int i = 0; i < line.getLineStyle(); i++) {
                        // Cell i shows item dataIndex + i; with lineStyle 3 and dataIndex 6 the
                        // row shows items 6, 7 and 8.
                        PodcastCellItem cellData = cellMaster.getItem(line.getDataIndex() + i);
                        VerticalViewPlaylistCell cell = (VerticalViewPlaylistCell) container.getChildAt(i);
                        if (cellData != null) {
                            cell.setVisibility(View.VISIBLE);
                            // uid is unique per cell and row, for example "playlist_5_x1_y6" for
                            // item type 5, cell 1, index 6. cacheUid has no x part, so all cells
                            // in one row share the same title-image key.
                            String uid = "playlist_" + BlockFactory.getItemTypeFromLocalId(line.getType()) + "_x" + i + "_y" + line.getDataIndex();
                            String cacheUid = "title_" + BlockFactory.getItemTypeFromLocalId(line.getType()) + "_y" + line.getDataIndex();
                            setupCell(cacheUid,
                                    uid,
                                    cell,
                                    cellData,
                                    cellMaster,
                                    sizes.first, sizes.second,
                                    line.getLineStyle(),
                                    line.getData().getPageItem(),
                                    BlockFactory.getItemTypeFromLocalId(line.getType())
                            );
                        } else {
                            // A missing item clears the cell and makes it INVISIBLE rather than
                            // GONE, so the cell still takes up its space and the other cells keep
                            // their positions.
                            cell.clearBlockData();
                            cell.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            } else if (lineType == BlockFactory.LineTypes.TYPE_PODCAST_SEARCH_CELL) {
                setupSearch(line, (VerticalViewPodcastSearchCell) block);
            } else if (lineType == BlockFactory.LineTypes.TYPE_COMMON_MORE) {
                setupMore(line, (VerticalViewMoreCell) block);
            } else if (lineType == BlockFactory.LineTypes.TYPE_COMMON_TITLE) {
                // The title line is filled only in state 2.
                LogFactory.get().i("new Head Title", "new Head Title podcast common title");
                setupTitle(block, line);
            }
        }
    }

    /**
     * Uses the page item's more URL and next-screen title, the same more URL that decides whether
     * createBlockData adds a more line.
     */
    protected void setupSearch(VerticalUiLine line, VerticalViewPodcastSearchCell cell) {
        cell.setNextScreenUrl(line.getData().pageItem.getLayoutMoreUrl());
        cell.setNextScreeTitle(line.getData().pageItem.getLayoutNxtScrnTitle());
    }

    protected void setupCell(String atlasKey, String uid, final VerticalViewPlaylistCell cell, final PodcastCellItem data, PodcastCellMaster cellMaster, int imageWidth, int imageHeight, int lineStyle, PageMasterItem pageItem, int contentType) {
        // Cell-level values win when non-empty, otherwise episode values are used; for example an
        // empty cell text shows the episode title.
        String txtData = TextUtils.isEmpty(data.getCellText()) ? data.getEpisodeTitle() : data.getCellText();
        String textUrlData = TextUtils.isEmpty(data.getCellAtnUrl()) ? data.getEpisodeNextScreemUrl() : data.getCellAtnUrl();
        String destType = data.getCellAtnDest();
        // The page-level next-screen title takes priority over the episode title.
        String nextScreenTitle = TextUtils.isEmpty(pageItem.getLayoutNxtScrnTitle()) ? data.getEpisodeTitle() : pageItem.getLayoutNxtScrnTitle();

        String imageUrl = TextUtils.isEmpty(data.getCellImg()) ? data.getEpisodeImageUrl() : data.getCellImg();
        // The MD5 is chosen by the same test as the image URL, so the URL and its MD5 always come
        // from the same source.
        String imageMd5 = TextUtils.isEmpty(data.getCellImg()) ? data.getEpisodeImageMd5() : data.getCellImgMd5();

        // With display text set to 0 the text is cleared first; the calls below still set the
        // title, URL and other fields.
        if (pageItem.getLayoutDisplayText() == 0) {
            cell.clearText();
        }

        cell.setTitleText(txtData);
        cell.setSubtitleText("");
        cell.setUrl(textUrlData);
        cell.setDestType(destType);
        cell.setNextScreenTitle(nextScreenTitle);
        cell.setContentType(contentType);
        cell.setImgUrl(imageUrl);
        cell.setImgMd5(imageMd5);
        cell.setAnalyticsEvent(pageItem.getEventName());
        cell.setMaxTextViewLines(PODCAST_LINES_IN_CELL);
        cell.setLinesInTitle(PODCAST_LINES_FOR_TITLE);
        cell.setLinesInSubtitle(0);
        // The next-screen URL is always the episode's, even when setUrl above received the cell's
        // action URL.
        cell.setNextScreenUrl(data.getEpisodeNextScreemUrl());

        // Item, podcast and show details go into a Bundle handed to the cell through
        // setAdditionalIntentParameters.
        Bundle adLineExtras = new Bundle();
        adLineExtras.putString("item_id", data.getEpisodeId());
        adLineExtras.putString("podcast_id", data.getEpisodePodcastId());
        adLineExtras.putString("podcast_url", data.getEpisodeNextScreemUrl());
        adLineExtras.putString("LINE_ADDITONAL_NAME", data.getEpisodePodcastShow());

        // Pre-roll settings are added only when cellMaster exists. The video parameters are
        // serialized to a string only when extractPreRollVideoData returns a value, while the
        // audio URL, state and restart interval are always added.
        if (null != cellMaster) {
            AdInterstitialData preRollVideo = cellMaster.extractPreRollVideoData();
            if (null != preRollVideo) {
                AdInterstitialDataParser parser = (AdInterstitialDataParser) factory.getParserFacory().getParser(AdInterstitialData.class);
                adLineExtras.putString("EXTRA_PODCAST_PRE_ROLL_VIDEO_PARAMS", parser.serialize(preRollVideo, null).toString());
            }
            adLineExtras.putString("EXTRA_PODCAST_PRE_ROLL_AUDIO_URL", cellMaster.getAdPreRollAudioUrl());
            adLineExtras.putInt("EXTRA_PODCAST_PRE_ROLL_STATE", cellMaster.getPreRollAudioVideo());
            adLineExtras.putInt("EXTRA_PODCAST_PRE_ROLL_VIDEO_INTERVAL", cellMaster.getPreRollAudioVideoRestartTimeout());
        }

        cell.setAdditionalIntentParameters(adLineExtras);
        LogFactory.get().i("new title new title", "podcast title url = " + pageItem.getLayoutImageUrl());

        // Loads the page-level title image into the cell's title view under the row-shared
        // atlasKey, sized by the same dimension resource createHolder uses for titleHeight.
        getFactory().verticalUi().newLoadImage(atlasKey, pageItem.getLayoutImageUrl(), pageItem.getLayoutImageMd5(), cell.getTitleImageView(), factory.verticalUi().getTitlesMasterAtlasCache(), null, factory.getUiCalculations().dimenInPixels(R.dimen.n_vertical_title_image_cell_height));
        // The episode or cell image is loaded under the per-cell uid into the atlas chosen for
        // this line style, at the size stored on the block's tag.
        getFactory().verticalUi().checkAndLoadImage(uid, imageUrl, imageMd5, cell.getImageView(), factory.verticalUi().getAtlasForViewStyle(lineStyle), imageWidth, imageHeight, true);
    }

    @Override
    protected int getLineType(PageMasterItem pageItem) {
        return BlockFactory.LineTypes.TYPE_PLAYLIST_CELL;
    }
}
