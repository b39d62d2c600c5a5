/*
 * Draws a row of five star bitmaps showing a rating in whole and half stars, sized in
 * density-independent pixels. Callers may set drawable ids with setImageResource and a height with
 * setHeight, then call setRating. setRating decodes the bitmaps, fixes the star height and an
 * aspect-preserving width, and requests layout. onMeasure sizes the view from those values, and
 * onDraw picks a full, half or gray bitmap for each slot. Nothing is drawn until setRating has
 * run.
 */
package jy.DangMaLa.account.bought;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import jy.DangMaLa.R;

public class RatingView extends View
{
    /**
     * Number of slots always drawn and counted in width measurement, whatever the rating.
     */
    private static final int MAX_STAR_COUNT = 5;

    private int mStarId;
    private int mHalfStarId;
    private int mGrayStarId;

    private int mHeight;
    private int mWidth;

    private Bitmap mStar;
    private Bitmap mHalfStar;
    private Bitmap mGrayStar;
    private float mRating;

    /**
     * Display density cached by init, used by dp2px to turn dp into pixels.
     */
    private float   mDensity;

    /**
     * One destination rectangle reused for every star in onDraw, so no allocation happens per star
     * per frame.
     */
    private final Rect rect = new Rect();

    public RatingView( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );
        init();
    }

    public RatingView( Context context )
    {
        this( context, null );
    }

    public RatingView( Context context, AttributeSet attrs )
    {
        this( context, attrs, 0 );
    }

    private void init()
    {
        mDensity = this.getResources().getDisplayMetrics().density;
    }

    /**
     * Only stores the ids, which take effect at the next setRating call, where decoding happens; a
     * zero id means use the default drawable.
     */
    public void setImageResource( int starId, int halfId, int grayId )
    {
        mStarId = starId;
        mHalfStarId = halfId;
        mGrayStarId = grayId;
    }

    public void setRating( float rating )
    {
        if ( rating < 0 )
        {
            mRating= 0;
        }
        if ( rating > MAX_STAR_COUNT )
        {
            mRating = MAX_STAR_COUNT;
        }

        // Zero ids fall back to built-in drawables; the half-star slot defaults to the same
        // drawable as the gray slot.
        if( mStarId == 0 )
        {
            mStarId = R.drawable.star_rating_full;
        }

        if( mHalfStarId == 0 )
        {
            mHalfStarId = R.drawable.star_rating_gray;
        }

        if( mGrayStarId == 0 )
        {
            mGrayStarId = R.drawable.star_rating_gray;
        }
        
        Resources res = this.getResources();

        // With inScaled false the bitmap decodes at its native pixel size, so w and h below give
        // its own aspect ratio rather than a density-scaled size.
        BitmapFactory.Options noScale = new BitmapFactory.Options();
        noScale.inScaled = false;

        mStar       = BitmapFactory.decodeResource( res, mStarId, noScale );
        mHalfStar   = BitmapFactory.decodeResource( res, mHalfStarId, noScale );
        mGrayStar   = BitmapFactory.decodeResource( res, mGrayStarId, noScale );

        int w = mStar.getWidth();
        int h = mStar.getHeight();
        
        // With the default full-star drawable the height is reset to 12dp on every call; other
        // drawables keep a height set through setHeight and use 12dp only if none was set.
        if(mStarId == R.drawable.star_rating_full)
        {
            mHeight = dp2px( 12 );
        }
        else
        {
            if(mHeight == 0)
            {
                mHeight = dp2px( 12 );
            }
        }
        

        // Width keeps the full-star bitmap's aspect ratio, e.g. a height of 24px and a 40x32
        // bitmap give 24*40/32 = 30px.
        mWidth = (int)( mHeight * w * 1.0f / h );

        mRating = rating;

        requestLayout();
    }

    /**
     * Converts to pixels at once with the cached density; the value is used only through
     * setRating, which derives the star width from it.
     */
    public void setHeight( int height )
    {
        mHeight = dp2px(height);
    }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
    {
        setMeasuredDimension( measureLong( widthMeasureSpec ), measureShort( heightMeasureSpec ) );
    }

    private int measureLong( int measureSpec )
    {
        int specMode = MeasureSpec.getMode( measureSpec );
        int specSize = MeasureSpec.getSize( measureSpec );
        int result = 0;

        if ( MeasureSpec.EXACTLY == specMode )
        {
            result = specSize;
        }
        else
        {
            // Five star widths plus a fixed 8 + 32 extra pixels plus horizontal padding; with 30px
            // stars and no padding this gives 190.
            result = getPaddingLeft() + getPaddingRight() + mWidth * MAX_STAR_COUNT + 8 + 32;

            if ( MeasureSpec.AT_MOST == specMode )
            {
                result = Math.min( result, specSize );
            }
        }

        return result;
    }

    private int measureShort( int measureSpec )
    {
        int specMode = MeasureSpec.getMode( measureSpec );
        int specSize = MeasureSpec.getSize( measureSpec );
        int result = 0;

        if(MeasureSpec.EXACTLY == specMode)
        {
            result = specSize;
        }
        else
        {
            result = getPaddingTop() + getPaddingBottom() + mHeight;

            if(MeasureSpec.AT_MOST == specMode)
            {
                result = Math.min(result, specSize);
            }
        }

        return result;
    }

    @Override
    protected void onDraw( Canvas canvas )
    {
        super.onDraw( canvas );

        // Bitmaps exist only after setRating, so an unrated view draws nothing.
        if ( mStar == null )
        {
            return;
        }

        int left = 0;

        // n counts the full stars, e.g. 3.5 gives n=3: slots 0-2 are full, slot 3 is half because
        // 0.5 > 0.1, and slot 4 is gray; a rating of 5 fills all five.
        int n = (int)Math.floor( mRating );

        for ( int i = 0; i < MAX_STAR_COUNT; i++ )
        {
            rect.left = left;
            rect.top = 0;
            rect.right = left + mWidth;
            rect.bottom = mHeight;

            if( i < n )
            {
                canvas.drawBitmap( mStar, null, rect, null);
            }
            else if ( i == n )
            {
                // a fractional part above 0.1 shows a half star
                canvas.drawBitmap( mRating - n > 0.1 ? mHalfStar : mGrayStar, null, rect,null);
            }
            else
            {
                canvas.drawBitmap(mGrayStar, null, rect, null);
            }

            // Each star moves the next one right by its width plus an 8px gap; the gap is in raw
            // pixels, not dp.
            left += ( mWidth + 8 );
        }
    }
    
    /**
     * Rounds to the nearest pixel: 12dp at density 1.5 is 18.0 + 0.5, truncated to 18; at density
     * 2.0 it is 24.
     */
    private int dp2px( int dp )
    {
        return  (int)( dp * mDensity + 0.5f );
    }
}
