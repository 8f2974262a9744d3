/*
 * Shows one digit as a split-flap card: four stacked image views hold the upper and lower halves,
 * and for each half a back copy stays still while a front copy is rotated about the middle edge.
 * Setting or stepping the digit picks a flip direction and loads the old and new halves as
 * drawables named d_up_N and d_down_N. It then either swaps images at once or plays two chained
 * animations, the second created in the first one's end listener. curNumber changes before the
 * flip starts, so getCurrentDigit reports the target digit while the animation still runs.
 */
package com.mirabex.tunekast3.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;

public class FlipDigit extends RelativeLayout {
	/**
	 * One Camera serves every instance; rotateX locks it, so its save, rotate, read and restore
	 * steps never interleave between views.
	 */
	private static final Camera camera = new Camera();
	
	public static enum FlipDirection {
	    FLIP_AUTO,
	    FLIP_PREVIOUS,
	    FLIP_NEXT
	}
	
	/**
	 * Highest allowed digit, kept within 0 to 9 by setMaxDigit; changeToNext and changeToPrev wrap
	 * around it.
	 */
	private int max_digit = 9;
	private int curNumber = 0;
	
	private Animation firstHalfAnimation = null;
	private Animation secondHalfAnimation = null;
	
	/**
	 * up_back and down_back show the still halves; up and down are the folding halves, hidden
	 * except while an animation runs on them.
	 */
	private ImageView up_back = null;
	private ImageView up 	  = null;
	private ImageView down_back = null;
	private ImageView down 	  = null;
	
	/**
	 * New-digit halves kept in fields so the second-half listener can copy one onto a back view
	 * when the flip ends.
	 */
	private Drawable imageUpNew = null;
	private Drawable imageDownNew = null;
	
	/**
	 * Direction of the latest flip, read by the animation listeners when they fire rather than
	 * when they are created.
	 */
	private boolean backward = false;
	
	/**
	 * The fold-away part lasts 200 ms and the unfold part 300 ms, 500 ms per flip.
	 */
	private static final int FIRST_ANIM_LENGTH = 200;
	private static final int SECOND_ANIM_LENGTH = 300;
	
	public FlipDigit(Context context) {
		super(context);
		
        init(null, 0);
	}
	
    public FlipDigit(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public FlipDigit(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }
   
    /**
     * Inflates the four halves and then reads digitPadding and maxDigit; without attributes,
     * maxDigit stays 9 and the layout's padding is kept.
     */
    private void init(AttributeSet attrs, int defStyle) {
        inflate(getContext(), R.layout.flip_digit_layout, this);

        up_back = (ImageView) findViewById(R.id.flip_up_back);
        up 	  = (ImageView) findViewById(R.id.flip_up);
        down_back = (ImageView) findViewById(R.id.flip_down_back);
        down 	  = (ImageView) findViewById(R.id.flip_down);        
        
        if (attrs != null)
        {
	        TypedArray a = getContext().obtainStyledAttributes(
	                attrs, R.styleable.FlipDigit, defStyle, 0);

	        int padding = (int)a.getDimension(R.styleable.FlipDigit_digitPadding, 0);
	        // A zero or negative dimension leaves the layout's own padding untouched.
	        if (0 < padding)
	        	setDigitPadding(padding);
	        
	        setMaxDigit(a.getInteger(R.styleable.FlipDigit_maxDigit, 9));
	        
	        a.recycle();
        }
    }
    
    /**
     * Upper halves get no bottom padding and lower halves no top padding, so the two images meet
     * at the fold line.
     */
    public void setDigitPadding(int pixels) {
    	up_back.setPadding(pixels, pixels, pixels, 0);
        up.setPadding(pixels, pixels, pixels, 0);

        down_back.setPadding(pixels, 0, pixels, pixels);
        down.setPadding(pixels, 0, pixels, pixels);
    }
    
    public int getMaxDigit() {
    	return this.max_digit;
    }
    
    /**
     * Clamps to 0..9, e.g. 12 becomes 9 and -1 becomes 0; curNumber is not adjusted here.
     */
    public void setMaxDigit(int maxDigit) {
    	if (maxDigit < 0) {
    		maxDigit = 0;
    	}
    	
    	if (maxDigit > 9) {
    		maxDigit = 9;
    	}
    	
    	this.max_digit = maxDigit;
    }
    
	public int getCurrentDigit() {
		return curNumber;
	}

    public void setCurrentDigit(int number, boolean immediate) {
    	setCurrentDigit(number, immediate, FlipDirection.FLIP_AUTO);
    }

	/**
	 * Clamps number into 0..max_digit and flips only if it differs, so setting the shown digit
	 * again plays nothing.
	 */
	public void setCurrentDigit(int number, boolean immediate, FlipDirection direction) {
		if (number < 0) {
			number = 0;
		}
		
		if (number > max_digit) {
			number = max_digit;
		}
		
		if (number != curNumber) {
			int temp = curNumber;
			curNumber = number;
			flip(temp, number, immediate, direction);
		}
	}
	
	/**
	 * Explicit directions win; with FLIP_AUTO the wrap cases are tested before the plain
	 * comparison, so with max_digit 9 a change from 9 to 0 flips forward, 0 to 9 flips backward
	 * and 7 to 3 flips backward.
	 */
	private void flip(int oldValue, int newValue, boolean immediate, FlipDirection direction) {
		// compute direction
		if (direction == FlipDirection.FLIP_PREVIOUS) {
			backward = true;
		} else if (direction == FlipDirection.FLIP_NEXT) {
			backward = false;
		} else {
			// automatically compute flip direction
			if (oldValue == max_digit && newValue == 0) {
				// from max down to 0 -> next
				backward = false;
			} else if (oldValue == 0 && newValue == max_digit) {
				// from 0 up to max -> previous
				backward = true;
			} else if (oldValue > newValue) {
				// just decreasing -> previous
				backward = true;
			} else {
				// otherwise -> next
				backward = false;
			}
		}
		
		// Backward flips start on down and forward flips on up; that starting view's animation is
		// reset and the other view's animation is cancelled.
		if (backward) {
			if (up.getAnimation() != null) {
				up.getAnimation().cancel();
			}
			
			if (down.getAnimation() != null) {
				down.getAnimation().reset();
			}
		} else {
			if (up.getAnimation() != null) {
				up.getAnimation().reset();
			}
			
			if (down.getAnimation() != null) {
				down.getAnimation().cancel();
			}
		}

		// Digit 7, for example, uses d_up_7 and d_down_7; getIdentifier returns 0 for a missing
		// name, and getDrawable then throws Resources.NotFoundException.
		int oldUpID = this.getResources().getIdentifier ("d_up_" + oldValue, "drawable", getContext().getPackageName());
		int newUpID = this.getResources().getIdentifier ("d_up_" + newValue, "drawable", getContext().getPackageName());
		int oldDownID = this.getResources().getIdentifier ("d_down_" + oldValue, "drawable", getContext().getPackageName());
		int newDownID = this.getResources().getIdentifier ("d_down_" + newValue, "drawable", getContext().getPackageName());
		
		Drawable imageUpOld = this.getResources().getDrawable(oldUpID);
		imageUpNew = this.getResources().getDrawable(newUpID);
		Drawable imageDownOld = this.getResources().getDrawable(oldDownID);
		imageDownNew = this.getResources().getDrawable(newDownID);

		
		// The front view that moves first holds the old half and the one that moves second holds
		// the new half; the back views show what must be seen behind each of them during the fold.
		if (backward) {
			// set mask for old image without animation
			up_back.setImageDrawable(imageUpOld);
			// on flipping, show the same at two different states
			up.setImageDrawable(imageUpNew);
			// set mask for new image after animation
			down_back.setImageDrawable(imageDownNew);
			// again on flipping, show the same at two different states
			down.setImageDrawable(imageDownOld);
		} else {
			// new upper half stays behind the flipping part
			up_back.setImageDrawable(imageUpNew);
			// on flipping, show the same at two different states
			up.setImageDrawable(imageUpOld);
			// old lower half stays until the flip ends
			down_back.setImageDrawable(imageDownOld);
			// again on flipping, show the same at two different states
			down.setImageDrawable(imageDownNew);
		}
		
		// hide flipping items
		up.setVisibility(View.INVISIBLE);
        // ViewGroup still draws a hidden child while an animation is attached to it, so each front
        // half appears only during its own part of the fold.
        down.setVisibility(View.INVISIBLE);
        
		// Without animation, only the back view still showing an old half needs the new one:
		// up_back when backward, down_back when forward.
		if (immediate) {
			if (backward) {
				up_back.setImageDrawable(imageUpNew); 
			} else {
				down_back.setImageDrawable(imageDownNew);
			}
		} else {
	        // The first part folds the old half away: when backward, the lower half turns about
	        // its top edge; when forward, the upper half turns about its bottom edge.
	        firstHalfAnimation = new FlipAnimation(backward, backward);
	        firstHalfAnimation.setDuration(FIRST_ANIM_LENGTH);
	        firstHalfAnimation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation anim) {
				}
				
				public void onAnimationRepeat(Animation anim) {
				} 
				
				// The second part is built here, so it starts only after the first ends, on the
				// opposite front view with the opposite hinge.
				public void onAnimationEnd(Animation anim) {
					// detach interface
					firstHalfAnimation = null;
					
					// start second movement
					secondHalfAnimation = new FlipAnimation(!backward, backward);
					secondHalfAnimation.setDuration(SECOND_ANIM_LENGTH);
					secondHalfAnimation.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationStart(Animation anim) {
						}
						
						public void onAnimationRepeat(Animation anim) {
						} 
						
						// Once the new half lies flat, its back view takes the new image too, so
						// the digit stays visible after the animation leaves the front view
						// hidden.
						public void onAnimationEnd(Animation anim) {
							// show other view at same state
				    		if (backward) {
				    			up_back.setImageDrawable(imageUpNew); 
				    		} else {
				    			down_back.setImageDrawable(imageDownNew);
				    		}
				    		
				    		// detach interface
				    		secondHalfAnimation = null;
						}
					});
					
					if (backward) {
						up.startAnimation(secondHalfAnimation);
					} else {
						down.startAnimation(secondHalfAnimation);
					}
				}
			});
	        
	        if (backward) {
		        down.startAnimation(firstHalfAnimation);
	        } else {
	            up.startAnimation(firstHalfAnimation);
	        }
		}
	}
    
    /**
     * Steps down with wrap, e.g. 0 becomes max_digit, always folding backward; exceptions from
     * flip, such as a missing drawable, are swallowed after curNumber has already changed.
     */
    public void changeToPrev() {
    	int temp = curNumber;
    	
    	curNumber--;
    	if (curNumber < 0)
    		curNumber = max_digit;
    	
    	try {
			flip(temp, curNumber, false, FlipDirection.FLIP_PREVIOUS);
		} catch(Exception e) {}
	}

	/**
	 * Steps up, wrapping max_digit to 0, always folding forward; exceptions are swallowed the same
	 * way after curNumber changes.
	 */
	public void changeToNext() {
		int temp = curNumber;
    	
    	curNumber++;
    	if (curNumber > max_digit)
    		curNumber = 0;
    	
    	try {
			flip(temp, curNumber, false, FlipDirection.FLIP_NEXT);
		} catch(Exception e) {}
	}

    /**
     * Rotates a view about a horizontal hinge through its horizontal centre, between flat and
     * edge-on; down puts the hinge at the top edge, otherwise at the bottom, and backward decides
     * which way the angle runs.
     */
    private class FlipAnimation extends Animation {
    	private int mWidth = 0;
        private int mHeight = 0;

        private Matrix mTranslateBefore = new Matrix();
        private Matrix mTranslateAfter = new Matrix();
        private Matrix mRotation = new Matrix();
        
        private boolean mDown = true;
        private boolean mBackward = false;
        
        public FlipAnimation(boolean down, boolean backward) {
        	mDown = down;
        	mBackward = backward;
		}
    	
        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);

            mWidth = width;
            mHeight = height;

            // translateAfter moves the hinge point to the origin and translateBefore moves it
            // back; e.g. a 100x60 upper half hinges at (50, 60).
            if (mDown) {
            	mTranslateBefore.setTranslate(width / 2, 0);
                mTranslateAfter.setTranslate(-mWidth / 2, 0);
            } else {
                mTranslateBefore.setTranslate(width / 2, height);
                mTranslateAfter.setTranslate(-mWidth / 2, -mHeight);
            }
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            float value;
            
            // Angles over time: down forward 90 to 0, down backward 0 to 90, up forward 0 to -90,
            // up backward -90 to 0, where 0 is flat and ±90 is edge-on.
            if (mDown) {
            	value = mBackward ? 
            			(90f * interpolatedTime) : (90f * (1.0f - interpolatedTime));
            } else {
            	value = mBackward ? 
            			(-90f * (1.0f - interpolatedTime)) : (-90f * interpolatedTime);
            }
            
            rotateX(mRotation, value);

            // The product applies translateAfter first, then the rotation, then translateBefore,
            // so the turn happens about the hinge rather than about the view's corner.
            t.getMatrix().setConcat(mTranslateBefore, mRotation);
            t.getMatrix().preConcat(mTranslateAfter);
        }
    }

    /**
     * Fills outMatrix with a perspective rotation about the X axis; save and restore stop angles
     * from accumulating in the shared camera between calls.
     */
    private static void rotateX(Matrix outMatrix, float degrees) {
        synchronized (camera) {
            camera.save();
            camera.rotateX(degrees);
            camera.getMatrix(outMatrix);
            camera.restore();
        }
    }
}
