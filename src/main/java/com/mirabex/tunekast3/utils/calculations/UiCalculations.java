/*
 * Turns dimension resources into pixel sizes for the current screen and writes them into views'
 * layout params or padding. Initialize must run first: it records the context, the screen sides
 * and the density, and before it runs every dimension reads as 0. getCalculation builds each id's
 * rule lazily and caches it. The cached pixel values depend on the screen metrics and the root
 * height, so Initialize and any change of root height empty the cache. The text helpers measure
 * line heights with a Paint to pick text sizes.
 */
package com.mirabex.tunekast3.utils.calculations;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.axhive.logging.LogFactory;
import com.google.inject.Singleton;
import com.mirabex.tunekast3.R;

/**
 * Scales the layout sizes (dimension resources made for a 360x640 dp screen) to the device's screen and applies them
 * to views. A calculation id (an id resource) names the size rule of a kind of view; an id without a rule leaves its
 * views as laid out.
 */
@Singleton
public class UiCalculations
{
	/**
	 * Scale is screen pixels over reference dp times density: 1440 px wide at density 3 gives 1440
	 * / (360 * 3) = 1.33.
	 */
	static final float REFERENCE_WIDTH_DP = 360f;
	static final float REFERENCE_HEIGHT_DP = 640f;

	private Context context;
	private int screenWidth;
	private int screenHeight;
	private int rootLayoutHeight;
	private float density = 1f;
	private final SparseArray<UiCalculation> calculations = new SparseArray<UiCalculation>();

	public synchronized void Initialize(Context context)
	{
		// Keeps the application context when there is one, so this singleton holds the long-lived
		// context rather than the one passed in.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
		// A density of 0 would make both scales divide by zero, so it falls back to 1.
		density = metrics.density > 0 ? metrics.density : 1f;
		// min and max make width the short side in either orientation: a 1920x1080 landscape
		// screen still gives width 1080 and height 1920.
		screenWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
		screenHeight = Math.max(metrics.widthPixels, metrics.heightPixels);
		// A root height set earlier survives a later Initialize; the screen height is only a
		// default.
		if (rootLayoutHeight <= 0)
		{
			rootLayoutHeight = screenHeight;
		}
		// Cached rules hold pixels computed from the old metrics.
		calculations.clear();
		LogFactory.get().i(UiCalculations.class, "Screen " + screenWidth + "x" + screenHeight + ", density " + density);
	}

	public int getScreenWidth()
	{
		return screenWidth;
	}

	public int getScreenHeight()
	{
		return screenHeight;
	}

	public synchronized void setRootLayoutHeight(int rootLayoutHeight)
	{
		// Ignores zero, negative and repeated heights, so the cache is rebuilt only when the
		// vertical scale really changes.
		if (rootLayoutHeight > 0 && rootLayoutHeight != this.rootLayoutHeight)
		{
			this.rootLayoutHeight = rootLayoutHeight;
			calculations.clear();
		}
	}

	// ------------------------------------------------------------------ dimensions

	public float dimen(int dimenId)
	{
		// Returns 0 before Initialize, so scaled sizes come out as 0.
		return context == null ? 0f : context.getResources().getDimension(dimenId);
	}

	public int dimenInPixels(int dimenId)
	{
		return context == null ? 0 : context.getResources().getDimensionPixelSize(dimenId);
	}

	public float scaledWidthDimen(int dimenId)
	{
		return dimen(dimenId) * widthScale();
	}

	public float scaledHeightDimen(int dimenId)
	{
		return dimen(dimenId) * heightScale();
	}

	/**
	 * @return how much larger the screen is than the 360 dp wide reference
	 */
	public float getWidthScale()
	{
		return widthScale();
	}

	private float widthScale()
	{
		// Before Initialize the width is 0 and the scale stays 1.
		return screenWidth <= 0 ? 1f : screenWidth / (REFERENCE_WIDTH_DP * density);
	}

	private float heightScale()
	{
		// Prefers the root layout's height: a root of 1800 px at density 3 gives 1800 / 1920 =
		// 0.94.
		int height = rootLayoutHeight > 0 ? rootLayoutHeight : screenHeight;
		return height <= 0 ? 1f : height / (REFERENCE_HEIGHT_DP * density);
	}

	private int scaled(int dimenId, CalculationTypes type)
	{
		// Vertical types follow the height scale and the others the width scale; the float is
		// rounded to whole pixels.
		return Math.round(type.isVertical() ? scaledHeightDimen(dimenId) : scaledWidthDimen(dimenId));
	}

	// ------------------------------------------------------------------ calculations

	public synchronized UiCalculation getCalculation(int id)
	{
		// Synchronized, so concurrent callers build each id's rule once and share it.
		UiCalculation calculation = calculations.get(id);
		if (calculation == null)
		{
			calculation = id == R.id.n_vertical_cell_id ? new VerticalUiCellCalculation(this) : buildTyped(id);
			calculations.put(id, calculation);
		}
		return calculation;
	}

	private TypedUiCalculation buildTyped(int id)
	{
		TypedUiCalculation calculation = new TypedUiCalculation();
		// This empty rule is cached too. It stays until Initialize clears the cache.
		if (context == null)
		{
			return calculation;
		}
		if (id == R.id.block_id_title_cell)
		{
			put(calculation, R.dimen.n_vertical_title_image_cell_height, CalculationTypes.Height);
		}
		else if (id == R.id.block_id_share_cell)
		{
			put(calculation, R.dimen.vui_share_cell_height, CalculationTypes.Height);
		}
		else if (id == R.id.block_id_more_cell)
		{
			put(calculation, R.dimen.vui_more_cell_height, CalculationTypes.Height);
		}
		else if (id == R.id.block_id_podcast_search_cell)
		{
			put(calculation, R.dimen.vui_podcast_search_cell_margin, CalculationTypes.TopMargin,
					CalculationTypes.BottomMargin);
			put(calculation, R.dimen.vui_podcast_search_cell_height, CalculationTypes.Height);
		}
		else if (id == R.id.block_next_cell_offset)
		{
			put(calculation, R.dimen.vui_next_cell_offset, CalculationTypes.Height);
		}
		else if (id == R.id.ui_top_bar_controls_size)
		{
			put(calculation, R.dimen.p_new_top_bar_controls_size, CalculationTypes.Width, CalculationTypes.Height);
		}
		else if (id == R.id.ui_main_player_button_left_margin)
		{
			put(calculation, R.dimen.p_new_player_controls_right_margin, CalculationTypes.Width);
		}
		else if (id == R.id.ui_main_player_button_right_margin)
		{
			put(calculation, R.dimen.p_new_player_controls_right_margin, CalculationTypes.RightMargin);
		}
		else if (id == R.id.ui_main_player_button_layout_width_little_bit_larger)
		{
			put(calculation, R.dimen.p_new_player_control_button_size, CalculationTypes.Width);
		}
		else if (id == R.id.ui_main_player_button_size_little_bit_larger || id == R.id.play_pause_button_layout
				|| id == R.id.recording_button_size_id)
		{
			put(calculation, R.dimen.p_new_player_control_button_size, CalculationTypes.Width, CalculationTypes.Height);
		}
		else if (id == R.id.episode_imageview)
		{
			// the episode's artwork: a square as wide as the screen within its margins
			int side = Math.max(0, screenWidth - 2 * dimenInPixels(R.dimen.default_margin));
			calculation.put(CalculationTypes.Width, side);
			calculation.put(CalculationTypes.Height, side);
		}
		return calculation;
	}

	private void put(TypedUiCalculation calculation, int dimenId, CalculationTypes... types)
	{
		for (CalculationTypes type : types)
		{
			// Each type is scaled on its own, so one dimension can give a Width and a Height that
			// differ.
			calculation.put(type, scaled(dimenId, type));
		}
	}

	/**
	 * @return the calculated size of the type for the calculation id, 0 when it has none
	 */
	public int get(int id, CalculationTypes type)
	{
		UiCalculation calculation = getCalculation(id);
		// A vertical cell rule is not typed, so it answers 0 for every type.
		return calculation instanceof TypedUiCalculation ? ((TypedUiCalculation) calculation).getCached(type) : 0;
	}

	public void setup(int id, View view)
	{
		if (view != null)
		{
			getCalculation(id).setupView(view, this);
		}
	}

	/**
	 * Sets up the view by the calculation id; the parameters are the model the view shows, logged with it.
	 */
	public void setupWithParams(int id, View view, Object params)
	{
		LogFactory.get().i(UiCalculations.class, "Setup " + id + " for " + (params == null ? "no params" : params.getClass().getSimpleName()));
		setup(id, view);
	}

	public void calculateAndSetup(int dimenId, CalculationTypes type, View view)
	{
		calculateAndSetup(new int[] {dimenId}, new CalculationTypes[] {type}, view);
	}

	public void calculateAndSetup(int[] dimenIds, CalculationTypes[] types, View view)
	{
		if (view == null)
		{
			return;
		}
		// Stops at the shorter array; extra ids or types are ignored.
		for (int i = 0; i < dimenIds.length && i < types.length; i++)
		{
			apply(view, scaled(dimenIds[i], types[i]), types[i]);
		}
	}

	/**
	 * The value goes in as given, with no scaling.
	 */
	public static void forRelativeLayoutSet(View view, int value, CalculationTypes type)
	{
		if (view != null)
		{
			apply(view, value, type);
		}
	}

	static void apply(View view, int value, CalculationTypes type)
	{
		// A view with no params gets wrap-content MarginLayoutParams, so margins can still be set
		// on it.
		ViewGroup.LayoutParams lp = TypedUiCalculation.params(view);
		switch (type)
		{
			case Width:
				lp.width = value;
				break;
			case Height:
				lp.height = value;
				break;
			case TopMargin:
				// Margin types are dropped when the params have no margins, but the params are
				// still written back below.
				if (lp instanceof ViewGroup.MarginLayoutParams)
				{
					((ViewGroup.MarginLayoutParams) lp).topMargin = value;
				}
				break;
			case BottomMargin:
				if (lp instanceof ViewGroup.MarginLayoutParams)
				{
					((ViewGroup.MarginLayoutParams) lp).bottomMargin = value;
				}
				break;
			case RightMargin:
				if (lp instanceof ViewGroup.MarginLayoutParams)
				{
					((ViewGroup.MarginLayoutParams) lp).rightMargin = value;
				}
				break;
			case PaddingWithoutLeft:
				// Keeps the left padding and uses the value for the other three sides. It returns
				// early because the params are unchanged.
				view.setPadding(view.getPaddingLeft(), value, value, value);
				return;
		}
		// Setting the params back attaches newly created params and makes the view lay out again.
		view.setLayoutParams(lp);
	}

	// ------------------------------------------------------------------ text

	/**
	 * @return the height of one line of text of the dimension's size, scaled, in the typeface
	 */
	public int getHeightForTextForRes(int dimenId, Typeface typeface, float scale)
	{
		return lineHeight(dimen(dimenId) * scale, typeface);
	}

	/**
	 * @return the largest text size whose line, with the extra spacing (a fraction of the line), fits the height
	 */
	public float findTextSizeForHeight(int height, Typeface typeface, float spacing)
	{
		// Bisects sizes from 1 to the height in pixels, for at most 20 steps or until the range is
		// under half a pixel. For height 40 and spacing 0.2, a size is kept when its line is at
		// most 33 px.
		float low = 1f;
		float high = Math.max(2f, height);
		for (int i = 0; i < 20 && high - low > 0.5f; i++)
		{
			float mid = (low + high) / 2f;
			if (lineHeight(mid, typeface) * (1f + spacing) <= height)
			{
				low = mid;
			}
			else
			{
				high = mid;
			}
		}
		// low only moves to sizes that fit, so the result errs small. Still, 1 comes back even
		// when no size fits.
		return low;
	}

	private static int lineHeight(float textSize, Typeface typeface)
	{
		Paint paint = new Paint();
		paint.setTextSize(textSize);
		if (typeface != null)
		{
			paint.setTypeface(typeface);
		}
		Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
		// Ascent is negative, so this is the full glyph extent of a line, without the extra
		// leading.
		return metrics.descent - metrics.ascent;
	}
}
