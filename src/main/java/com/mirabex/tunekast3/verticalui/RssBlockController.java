/*
 * Builds and binds the rows of an RSS feed block in a vertical RecyclerView screen.
 * createBlockData takes the base lines from the superclass, puts a share or title header line in
 * front of them, marks the first line as the block start and appends a "more" line. createHolder
 * inflates one view per line type and registers some of them with the UI calculations, whose
 * cached heights createBlockData reads back. updateUi clears those views when the block data is in
 * state 1 and binds feed items into them in state 2. setupCell fills one cell from one feed item
 * and starts its image loads.
 */
package com.mirabex.tunekast3.verticalui;

import android.text.TextUtils;
import android.util.Pair;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.models.RssChannel;
import com.mirabex.tunekast3.models.RssItem;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.utils.calculations.TypedUiCalculation;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.utils.calculations.VerticalUiCellCalculation;
import com.axhive.logging.LogFactory;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class RssBlockController extends BlockItemController {

	@Override
	protected VereticalUiBlockData newBlockDataData(PageMasterItem page) {
		RssBlockData data = new RssBlockData(this, page);
		registerBlock(data);
		return data;
	}

	@Override
	public void preloadData(VereticalUiBlockData data) {
		((RssBlockData) data).startPolling();
	}

	@Override
	public VereticalUiBlockData createBlockData(PageMasterItem page) {
		// The base lines come from the superclass; everything below only adds a header before them
		// and a footer after them.
		VereticalUiBlockData data = super.createBlockData(page);
		String title = page.getLayoutTitle();
		String imgUrl = page.getLayoutImageUrl();

		int blockType = factory.getContentBlockTypeByName(page
				.getLayoutContent());

		// When this becomes true, the title header below is skipped even if a title or image URL
		// exists.
		boolean share = false;
		VerticalUiLine line = null;
		if (page.isLayoutShare()) {
			int contentTypeData = BlockFactory.LayoutContentTypes.fromString(page.getLayoutContentType());
			// Only the Facebook and Twitter content types give a share line; any other content
			// type falls through to the title check even when sharing is on.
			if (contentTypeData == BlockFactory.LayoutContentTypes.CONTENT_SHARE_FACEBOOK || contentTypeData == BlockFactory.LayoutContentTypes.CONTENT_SHARE_TWITTER) {
				line = new VerticalUiLine();
				line.setController(this);
				line.setData(data);

				line.setLineStyle(1);

				// Twitter is the default, and only Facebook overrides it.
				int type = BlockFactory.LineTypes.TYPE_SHARE_WITH_TWITTER;
				if (contentTypeData == BlockFactory.LayoutContentTypes.CONTENT_SHARE_FACEBOOK) {
					type = BlockFactory.LineTypes.TYPE_SHARE_WITH_FACEBOOK;
				}
				// The local id packs line style, block type and line type; updateUi and
				// createHolder recover the line type from it.
				int localType = BlockFactory.getLocalId(true,
						line.getLineStyle(), blockType, type);

				line.setType(localType);
				line.setLineHeight(getFactory().getUiCalculations().get(
						R.id.block_id_share_cell, CalculationTypes.Height));
				share = true;
			}
		}

		if (!share) {
			// check if title is not empty:
			if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(imgUrl)) {

				line = new VerticalUiLine();
				line.setController(this);
				line.setData(data);

				line.setLineStyle(1);

				int localType = BlockFactory.getLocalId(true,
						line.getLineStyle(), blockType,
						BlockFactory.LineTypes.TYPE_COMMON_TITLE);

				line.setType(localType);
				line.setLineHeight(((TypedUiCalculation) factory
						.getUiCalculations().getCalculation(
								R.id.block_id_title_cell))
						.getCached(CalculationTypes.Height));
			}

		}

		// Records whether the superclass produced any lines; the "more" line is only appended in
		// that case.
		boolean fullChannel = false;

		// check if any data available:
		if (data.getLines().size() > 0) {

			// text is displayed: recalculate the line heights
			if (page.getLayoutDisplayText() == 1) {
				UiCalculations uic = factory.getUiCalculations();
				VerticalUiCellCalculation calculation = (VerticalUiCellCalculation) uic
						.getCalculation(R.id.n_vertical_cell_id);

				for (VerticalUiLine l : data.getLines()) {
					l.setLineHeight(calculation.calculateLineItemHeight(uic,
							l.getLineStyle(), 4));
				}
			}

			// the share or title line goes first
			if (line != null) {
				// The header was built above but is only inserted here, so a block with no base
				// lines gets no header at all.
				data.getLines().add(0, line);
			}
			fullChannel = true;
		}

		// Index 0 is now the header if one was inserted, otherwise the first feed row; an empty
		// list marks nothing.
		if (data.getLines().size() > 0) {
			data.getLines().get(0).setBlockStart(true);
		}

		if (fullChannel) {

			// add more line:
			if (!TextUtils.isEmpty(page.getLayoutMoreUrl())
					|| page.getLayoutMoreUrls().size() > 0) {
				line = new VerticalUiLine();
				line.setController(this);
				line.setData(data);

				line.setLineStyle(1);

				int localType = BlockFactory.getLocalId(true,
						line.getLineStyle(), blockType,
						BlockFactory.LineTypes.TYPE_COMMON_MORE);
				line.setType(localType);
				line.setLineHeight(getFactory().getUiCalculations().get(
						R.id.block_id_more_cell, CalculationTypes.Height));

				data.getLines().add(line);

			}
		}

		return data;
	}

	@Override
	public VerticalUiViewHolder createHolder(
			MainScreenRecyclerAdapter verticalUiRecyclerAdapter, ViewGroup vg,
			int type, int lineType, int viewStyle, boolean showText) {
		LogFactory.get().i(
				RssBlockController.class,
				"type = " + type + " lineType = " + lineType
						+ " style count = " + viewStyle);
		VerticalItemView view = null;
		// A line type matching none of the branches leaves view null, and the holder is still
		// built around it.
		if (lineType == BlockFactory.LineTypes.TYPE_COMMON_MORE) {
			VerticalViewMoreCell vf = (VerticalViewMoreCell) factory
					.getInflater().inflate(R.layout.vertical_view_more, null);
			factory.getMainActivity().getUiManager()
					.setDefaultFontForView(vf);

			view = vf;

			vf.initialize();

			// Full width and content height; the setup call below registers this view so that
			// block_id_more_cell can report the height createBlockData gives to "more" lines.
			RecyclerView.LayoutParams lp = factory.getLayoutManager()
					.generateDefaultLayoutParams();
			lp.width = RecyclerView.LayoutParams.MATCH_PARENT;
			lp.height = RecyclerView.LayoutParams.WRAP_CONTENT;
			vf.setLayoutParams(lp);

			// set title:
			vf.setNextScreenTitle("");

			factory.getUiCalculations().setup(R.id.block_id_more_cell, view);

		} else if (lineType == BlockFactory.LineTypes.TYPE_RSS_CELL) {
			// An RSS row is a VerticalItemView whose child 0 is a horizontal LinearLayout holding
			// viewStyle cells; updateUi depends on that child order.
			UiCalculations uic = factory.getUiCalculations();
			VerticalUiCellCalculation calculation = (VerticalUiCellCalculation) uic
					.getCalculation(R.id.n_vertical_cell_id);
			LinearLayout llt;

			VerticalItemView itemView = new VerticalItemView(getFactory()
					.getContext());

			// The image is square, and the pair tag is read back in updateUi as the requested
			// width and height of each cell image.
			int size = calculation.getImageSize(uic, viewStyle);
			itemView.setTag(R.id.block_view_size_id_tag, new Pair<Integer, Integer>(
					size, size));

			// get title image height:
			int titleSize = (int) factory
					.getUiCalculations()
					.dimen(R.dimen.n_vertical_title_image_cell_height);
			itemView.setLayoutParams(calculation.setupLineItem(uic, viewStyle,
					5, titleSize, factory.getLayoutManager()
							.generateDefaultLayoutParams()));

			itemView.initialize();

			llt = new LinearLayout(getFactory().getContext());
			llt.setOrientation(LinearLayout.HORIZONTAL);

			itemView.addView(llt);

			// The row height is derived from the title image height, the image size and the same 5
			// used for the row layout params above.
			int itemHeight = calculation.getItemHeight(uic, titleSize, size, 5);

			LogFactory.get().i("RssBlockController",
					"itemHeight in itemHolder = " + itemHeight);

			// setup one cell per view style:
			for (int i = 0; i < viewStyle; i++) {
				VerticalViewRssCell vf = (VerticalViewRssCell) factory
						.getInflater().inflate(R.layout.vertical_view_rss_cell,
								null);
				factory.getMainActivity().getUiManager()
						.setDefaultFontForView(vf);

				vf.setLayoutParams(calculation
						.setupCellView(
								new LinearLayout.LayoutParams(size, itemHeight)
						));

				llt.addView(vf);

				vf.initialize();

				// The image view is forced to size by size; the cast requires its parent to be a
				// RelativeLayout.
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) vf
						.getImageView().getLayoutParams();

				lp.height = size;
				lp.width = size;

				vf.getImageView().setLayoutParams(lp);

				vf.setMaxLines(4);

			}

			view = itemView;
		} else if (lineType == BlockFactory.LineTypes.TYPE_COMMON_TITLE) {
			VerticalViewTitleCell tv = (VerticalViewTitleCell) factory
					.getInflater()
					.inflate(R.layout.vertical_view_title, null);
			factory.getMainActivity().getUiManager()
					.setDefaultFontForView(tv);
			view = tv;

			tv.initialize();

			// The title cell keeps the layout manager's default params, unlike the share and more
			// cells, which are set to full width.
			tv.setLayoutParams(factory.getLayoutManager()
					.generateDefaultLayoutParams());
		} else if (lineType == BlockFactory.LineTypes.TYPE_SHARE_WITH_TWITTER
				|| lineType == BlockFactory.LineTypes.TYPE_SHARE_WITH_FACEBOOK) {

			VerticalViewShareCell shareView = null;
			if (lineType == BlockFactory.LineTypes.TYPE_SHARE_WITH_TWITTER) {
				VerticalViewShareWithTwitterCell twtView = (VerticalViewShareWithTwitterCell) factory
						.getInflater().inflate(
								R.layout.vertical_view_share_twitter_cell,
								null);
				factory.getMainActivity().getUiManager()
						.setDefaultFontForView(twtView);
				view = twtView;
				shareView = twtView;
			} else if (lineType == BlockFactory.LineTypes.TYPE_SHARE_WITH_FACEBOOK) {
				VerticalViewShareWithFacebookCell fbView = (VerticalViewShareWithFacebookCell) factory
						.getInflater().inflate(R.layout.vertical_view_share_fb_cell,
								null);
				factory.getMainActivity().getUiManager()
						.setDefaultFontForView(fbView);
				view = fbView;
				shareView = fbView;
			}

			// view and shareView are assigned together in both branches, so this check also guards
			// shareView.
			if (view != null) {
				shareView.initialize();

				RecyclerView.LayoutParams lp = factory.getLayoutManager()
						.generateDefaultLayoutParams();
				lp.width = RecyclerView.LayoutParams.MATCH_PARENT;
				lp.height = RecyclerView.LayoutParams.WRAP_CONTENT;
				shareView.setLayoutParams(lp);

				// Registering under block_id_share_cell is what lets createBlockData read a height
				// for share lines.
				factory.getUiCalculations().setup(R.id.block_id_share_cell,
						view);
			}

		}

		VerticalUiViewHolder holder = new VerticalUiViewHolder(view);
		holder.setController(this);
		holder.setAdapter(verticalUiRecyclerAdapter);

		return holder;
	}

	@Override
	public void updateUi(VerticalUiLine line) {
		VereticalUiBlockData realData = line.getData();
		// The more and title cells are cast to VerticalItemView here as well, so they must be
		// instances of it.
		VerticalItemView itemView = (VerticalItemView) line.getViewHolder().itemView;
		final int lineViewType = BlockFactory.getLineTypeFromLocalId(line
				.getType());

		// need to get the same size as created before:
		int maxViewStyle = 0;
		for (VerticalUiLine l : line.getData().getLines()) {
			maxViewStyle = Math.max(maxViewStyle, l.getLineStyle());
		}

		UiCalculations uic = factory.getUiCalculations();
		VerticalUiCellCalculation cellCalc = (VerticalUiCellCalculation) uic
				.getCalculation(R.id.n_vertical_cell_id);
		int size = cellCalc.getImageSize(uic, maxViewStyle);

		if (line.getData() != null) {
			// state 1: clear the views, state 2: fill them with the data
			if (line.getData().getState() == 1) {
				if (lineViewType == BlockFactory.LineTypes.TYPE_RSS_CELL) {
					if (itemView != null) {
						LinearLayout llt = (LinearLayout) itemView.getChildAt(0);

						// Every cell in the row is cleared, including those that held no item.
						for (int i = 0; i < llt.getChildCount(); i++) {
							VerticalViewRssCell cell = (VerticalViewRssCell) llt
									.getChildAt(i);
							cell.clearBlockData();
						}
					}
				} else if (lineViewType == BlockFactory.LineTypes.TYPE_COMMON_TITLE) {
					itemView.clearBlockData();
				} else if (lineViewType == BlockFactory.LineTypes.TYPE_COMMON_MORE) {
					itemView.clearBlockData();
					// Unlike the title, the "more" cell is set up again right after clearing, so
					// it stays usable in state 1.
					setupMoreForRss(line, (VerticalViewMoreCell) itemView);
				}
			} else if (line.getData().getState() == 2) {

				if (lineViewType == BlockFactory.LineTypes.TYPE_RSS_CELL) {

					RssChannel feedChannel = (RssChannel) realData.getModel();

					// A negative data index or a missing channel leaves the row exactly as it was.
					if (line.getDataIndex() >= 0 && feedChannel != null) {
						RssItem feed;

						LinearLayout llt = (LinearLayout) itemView
								.getChildAt(0);

						Pair<Integer, Integer> sizes = (Pair<Integer, Integer>) itemView
								.getTag(R.id.block_view_size_id_tag);

						// Cell i shows item dataIndex + i: with dataIndex 6, style 3 and a channel
						// of 7 items, cell 0 gets item 6 while cells 1 and 2 are cleared and given
						// the no-image picture.
						for (int i = 0; i < line.getLineStyle(); i++) {
							int itm = line.getDataIndex() + i;
							if (itm < feedChannel.getItems().size()) {
								feed = feedChannel.getItem(itm);

								VerticalViewRssCell cell = (VerticalViewRssCell) llt
										.getChildAt(i);

								// The image key, such as rss_<itemType>_x1_y6, differs for each
								// cell position in the block; the title image key is empty.
								setupCell(
										"",
										"rss_"
												+ BlockFactory
														.getItemTypeFromLocalId(line
																.getType())
												+ "_x" + i + "_y"
												+ line.getDataIndex(),
										cell, feed, sizes.first, sizes.second,
										line.getLineStyle(), line.getData()
												.getPageItem(), size);

								// The cell keeps a link to its line after binding.
								cell.setData(line);
							} else {
								VerticalViewRssCell cell = (VerticalViewRssCell) llt
										.getChildAt(i);
								cell.clearBlockData();
								factory.verticalUi().setImageToNoImage(
										cell.getImageView());
							}
						}
					}

				} else if (lineViewType == BlockFactory.LineTypes.TYPE_COMMON_MORE) {
					setupMoreForRss(line, (VerticalViewMoreCell) itemView);
				} else if (lineViewType == BlockFactory.LineTypes.TYPE_COMMON_TITLE) {
					setupTitle(itemView, line);
				}
			}
		}
	}

	/**
	 * Serializable holder for an array of per-row styles and one style for the last elements;
	 * copyStyleFrom converts the Integer values with shortValue, so values outside the short range
	 * wrap.
	 */
	public static class RssBlockStyle implements Serializable {

		private static final long serialVersionUID = -2457695522431030214L;
		/**
		 * Starts as an empty array rather than null.
		 */
		private short style[] = new short[0];
		private short lastElementsStyle;

		public short getLastElementsStyle() {
			return lastElementsStyle;
		}

		public void copyStyleFrom(Integer[] rssViewStyle) {
			if (rssViewStyle != null) {
				// A non-null input replaces the whole array; a null input keeps the current one.
				this.style = new short[rssViewStyle.length];
				for (int i = 0; i < rssViewStyle.length; i++) {
					this.style[i] = rssViewStyle[i].shortValue();
				}
			}
		}

		public void setLastElementsStyle(short lastElementsStyle) {
			this.lastElementsStyle = lastElementsStyle;
		}

		/**
		 * The internal array itself is returned, so a caller writing to it changes this object.
		 */
		public short[] getStyle() {
			return style;
		}

		public void setStyle(short[] style) {
			this.style = style;
		}
	}

	private void setupCell(String titleImageKey, String imageKey,
			VerticalViewRssCell view, RssItem feed, int reqWidth, int reqHeight,
			int viewStyle, PageMasterItem page, int size) {

		view.setContentText(feed.getTitle());

		// A parsed date is shown in English, for example "Mon 3, 9:05AM"; otherwise the raw date
		// string from the feed is used as it is.
		if (feed.getPubDate() != null) {
			String dateFormatted = new SimpleDateFormat("EEE d, H:mma",
					Locale.ENGLISH).format(feed.getPubDate());
			view.setPubDateText(dateFormatted);
		} else {
			view.setPubDateText(feed.getsPubDate());
		}

		// hide the text when the layout displays none:
		if (page.getLayoutDisplayText() == 0) {
			view.clearText();
		}

		view.setSource(feed.getSource());
		view.setGuid(feed.getGuid());

		// set next screen title:
		view.setNextScreenTitle(page.getLayoutNxtScrnTitle());

		view.setAnalyticsEvent(page.getEventName());

		view.setMaxLines(4);

		// setup image info here:
		RssItem.ImageInfo imageInfo = null;
		// Only the first image of the item is used.
		if (feed.getImages().size() > 0) {
			imageInfo = feed.getImages().get(0);
		}

		view.setUrl(feed.getLink());

		// The cell's image URL and md5 are stored even when the URL is empty, but the load below
		// only receives a non-empty URL.
		if (imageInfo != null) {
			view.setImgUrl(imageInfo.url);
			view.setImgMd5(imageInfo.md5);
		}

		String url = null;
		String md5 = null;

		Integer w = null;
		Integer h = null;

		if (imageInfo != null) {
			if (!TextUtils.isEmpty(imageInfo.url)) {
				url = imageInfo.url;
				md5 = imageInfo.md5;
			}

			// Dimensions are passed only when both are positive; otherwise the load gets null for
			// both.
			if (imageInfo.width > 0 && imageInfo.height > 0) {
				w = imageInfo.width;
				h = imageInfo.height;
			}
		}

		// The title image comes from the page layout, not from the feed item, and is loaded into
		// the title image view at the title cell height.
		getFactory()
				.verticalUi()
				.newLoadImage(
						titleImageKey,
						page.getLayoutImageUrl(),
						page.getLayoutImageMd5(),
						view.getTitleImageView(),
						factory.verticalUi().getTitlesMasterAtlasCache(),
						null,
						factory.getUiCalculations().dimenInPixels(
								R.dimen.n_vertical_title_image_cell_height));

		// The item image uses the atlas for this view style; the URL and md5 are null when the
		// item has no usable image.
		getFactory()
				.verticalUi()
				.checkAndLoadImage(
						imageKey,
						url,
						md5,
						view.getImageView(),
						factory.verticalUi().getAtlasForViewStyle(viewStyle),
						w,
						h, true);

		// Hands the bound cell, feed item, page and factory to the testing helper.
		factory.getTestingHelper().test(7350,
				view, feed, page, this, factory, viewStyle

		);
	}

	/**
	 * Every base line of this block is an RSS cell row, which is the type createHolder and
	 * updateUi handle with the horizontal cell layout.
	 */
	@Override
	protected int getLineType(PageMasterItem page) {
		return BlockFactory.LineTypes.TYPE_RSS_CELL;
	}
}
