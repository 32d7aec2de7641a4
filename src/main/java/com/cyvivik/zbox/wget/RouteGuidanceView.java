/*
 * Draws a navigation prompt: a rounded background, a dial of tick arms around a centre point, and
 * three lines of text stacked below. All sizes come from the static viewWidth and viewHeight, not
 * from the measured size, so these need nonzero values before a draw. onDraw stores the canvas
 * first and then calls the draw helpers, which draw through that stored canvas. The text helpers
 * run in a fixed order: drawBottomText stores charWidth, and drawWrappedText then uses it to
 * choose between one line, two lines and a shortened second line. Angles queued in tickAngles are
 * drawn once and cleared at the end of each draw.
 */
package com.cyvivik.zbox.wget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.View;

import com.cyvivik.zbox2.R;

import java.util.ArrayList;

public class RouteGuidanceView extends View {
    	    
    	/**
    	 * Static, so every instance shares them; onDraw and the text helpers scale all positions
    	 * by these rather than by getWidth() or getHeight().
    	 */
    	public static float viewWidth;
    	public static float viewHeight;
    	/**
    	 * Rounded background built in initPaints from fillColor and the four corner flags.
    	 */
    	ShapeDrawable backgroundDrawable;
    	private Paint redPaint;
    	
    	/**
    	 * Height of the band whose middle a text line is centred on; each text helper overwrites
    	 * it with its own multiple of viewHeight.
    	 */
    	private int lineHeight;
  
    	/**
    	 * Set at the start of onDraw and used by every draw helper, so the helpers can only draw
    	 * while an onDraw call is running.
    	 */
    	private Canvas canvas;
    	private Rect boundsRect;
    	private int suffixLength;//后缀（单位加"后"）的长度
    	private int thirdTextLength;
    	/**
    	 * Estimated width of one character in pixels, written by drawBottomText and read by
    	 * drawWrappedText to decide how many characters fit on a line.
    	 */
    	private double charWidth;
    	private int secondLineHeight;
    	/**
    	 * 98% of viewWidth; each text helper recomputes it and centres its text within it.
    	 */
    	private int maxTextWidth;
    	
    	
    	private Paint grayPaint;    	
    	private Paint blackPaint;
    	private Paint whitePaint;
    	private Paint whiteStrokePaint;
    	private Paint blackStrokePaint;
    	/**
    	 * Code-only constructor: applies the same defaults as the styled constructor but reads no
    	 * attributes, so fillColor, ringWidth, tickLength, strokeWidth and textScale keep Java's
    	 * zero default; a textScale of 0 is later clamped to 1.
    	 */
    	public RouteGuidanceView(Context context) {
    		super(context);
    		new Paint();
    		
        	
        	cornerRadius = 3;
        	boundsRect = new Rect();
        	topLeftRounded = false;
        	bottomLeftRounded = false;
        	topRightRounded = false;
        	bottomRightRounded = false;
        	defaultTextSizeDp = 30.0f;
        	textSize = defaultTextSizeDp;
        	
        	textPaint = new Paint();
        	   tickAngles= new ArrayList<Short>();
        
        	   labels=new String[]{"500","米","进入","龙泽"};
        	initPaints();
    	}

    	public RouteGuidanceView(Context context, AttributeSet attrs) {
    		this(context, attrs, 0);
    		initPaints();
    	}
    	
    	
    	
    	/**
    	 * Reads the styled attributes, then builds the paints last, because initPaints needs the
    	 * fillColor, strokeWidth, cornerRadius and corner flags read here.
    	 */
    	public RouteGuidanceView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
           
            new Paint();
            
        	
        	cornerRadius = 3;
        	boundsRect = new Rect();
        	topLeftRounded = false;
        	bottomLeftRounded = false;
        	topRightRounded = false;
        	bottomRightRounded = false;
        	defaultTextSizeDp = 30.0f;
        	
        	textPaint = new Paint();
        	   tickAngles= new ArrayList<Short>();
        
        	   labels=new String[]{"500","米","进入","龙泽"};
            // The numeric arguments below are positions in R.styleable.RouteGuidanceView, so
            // reordering that array changes which attribute each read returns.
            TypedArray array = context.getTheme().obtainStyledAttributes(
                    attrs,
                    R.styleable.RouteGuidanceView,
                    defStyle, 0);

    		
            fillColor = array.getColor(4, Color.GRAY);
            
            // 只读取而不使用的属性
            array.getDimension(22, 0);

            // Stored as a dimension but multiplied by viewWidth in onDraw, so it acts as a
            // fraction of the width for the centre dot's radius.
            ringWidth = array.getDimension(23, 0);


            strokeWidth = array.getDimension(6, 1);
            
            array.getInteger(45, 200);
            
            // Likewise multiplied by viewHeight in onDraw to give the length of each tick arm.
            tickLength = array.getDimension(20, 0);
            
            array.getDimension(9, 0);
            array.getDimension(10, 0);
            array.getDimension(11, 0);
            array.getDimension(12, 0);
            array.getDimension(13, 0);
            array.getDimension(14, 0);
            array.getDimension(15, 0);
            array.getDimension(16, 0);
            
            // Pixel size, 3 px when the attribute is unset.
            cornerRadius = array.getDimensionPixelSize(27, 3);
            
            // Each flag keeps its false default when its attribute is absent.
            topLeftRounded = array.getBoolean(28, topLeftRounded);
            bottomLeftRounded = array.getBoolean(25, bottomLeftRounded);
            topRightRounded = array.getBoolean(29, topRightRounded);
            bottomRightRounded = array.getBoolean(26, bottomRightRounded);
            
            array.getDimension(41, 0);
            array.getDimension(39, 0);
            array.getDimension(40, 0);
            array.getDimension(44, 0);
            array.getDimension(42, 0);
            array.getDimension(43, 0);
            array.getDimension(38, 0);
            array.getDimension(36, 0);
            array.getDimension(37, 0);
            array.getDimension(34, 0);
            array.getDimension(32, 0);
            array.getDimension(33, 0);
            // Read as a plain float and treated as a size in sp: the text helpers multiply it by
            // the scaled density.
            textSize = array.getFloat(24, defaultTextSizeDp);		

            // Scale for the smaller text; 0 when unset, which the text helpers replace with 1.
            textScale = array.getFloat(2, 0);
            array.getColor(35, Color.BLACK);
            array.getString(31);
            array.recycle();
            initPaints();
    	}

    	private float ringWidth ;
    	private float tickLength ;
    	private float strokeWidth;

    	private int fillColor;


    	boolean topLeftRounded;
    	boolean topRightRounded;
    	boolean bottomLeftRounded;
    	boolean bottomRightRounded;
    	private float defaultTextSizeDp;
    	private Paint textPaint;
    	
    	
    	/**
    	 * Scaled density of the display.
    	 * 
    	 * @param context	Context.
    	 * @return	The display's scaled pixel density.
    	 */
    	private float scaledDensityOf(Context context) {
    		return context.getResources().getDisplayMetrics().scaledDensity;
    	}
    	
        private int cornerRadius;
        
	private float textSize;
	private float textScale;
	/**
	 * Clockwise tick offsets in degrees; callers fill it before a redraw, and onDraw draws one arm
	 * per entry and then clears it, so each batch is drawn once.
	 */
	ArrayList<Short> tickAngles;

	/**
	 * Four strings: [0] and [1] form the top line with a suffix, [2] is the middle line and [3]
	 * the wrapped bottom line; onDraw reads all four, so the array needs at least four entries.
	 */
	String[] labels;
	
    	/**
    	 * This method must be called in the onDraw() method.
    	 */
    	public void drawGrayDot(float xpos, float ypos, float radius) {
    		
			
				canvas.drawCircle(xpos, ypos, radius, grayPaint);
    	}
    	 /**
    	  * Strokes one segment with the 5 px black paint; close() only adds a return stroke over
    	  * the same segment.
    	  */
    	 public void drawBlackLine(float startX, float startY, float stopX, float stopY) {
				Path dash = new Path();
				dash.moveTo(startX, startY);
				dash.lineTo(stopX, stopY);
				dash.close();
				canvas.drawPath(dash, blackStrokePaint);

		}
	   
    	
    	/**
    	 * 绘制第二行文字，并据此记录单个字符的宽度
    	 */
    	public void drawBottomText(String textString) {
			// Init
            
            this.textPaint.setAntiAlias(true);
            this.textPaint.setARGB(0xff, 0x9d, 0xa1, 0xa4);
            this.textPaint.setTextAlign(Paint.Align.CENTER);
            this.textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            
            
            // Any scale outside (0, 1] becomes 1, so an unset attribute of 0 draws at full size.
            if (textScale <= 0 || textScale > 1) {
            	textScale = 1;
            }
            
            int length = textString.length();
            // Empty text draws nothing and leaves charWidth unchanged.
            if (length < 1)
            	return ;
            
            maxTextWidth = (int) (viewWidth * 0.98 );
            // The line is centred on half of this band, 0.675 of viewHeight.
            lineHeight = (int) (viewHeight * 1.35);
            
            float scaledDensity = scaledDensityOf(this.getContext());
            
            // Starts one above textSize because the loop decrements before it measures, so the
            // first size tried is textSize itself.
            float realTextSize = textSize + 1;
            Rect textRect1 = new Rect();
           
            // Shrinks the size one sp at a time until the whole line fits maxTextWidth; with
            // textSize 30 and scale 1, the first pass measures at 30 × scaledDensity.
            do {
            	realTextSize -= 1;
                this.textPaint.setTextSize(textScale * realTextSize * scaledDensity);
                // Measures the whole line.
                this.textPaint.getTextBounds(textString, 0, 
                		length, textRect1);
            } while (textRect1.right - textRect1.left > maxTextWidth);
            
            // The metrics match the size the loop ended on.
            Paint.FontMetrics fontMetrics = this.textPaint.getFontMetrics();
            // Always true here, because empty text has already returned.
            if(length >= 1) {
            	int textWidth = textRect1.right - textRect1.left;
            	this.textPaint.setTextSize(realTextSize * textScale * scaledDensity);
            	// With CENTER alignment x is the text's centre: maxTextWidth 490 and width 200
            	// give 145 + 100 = 245, the middle of the area. The y places the midpoint of the
            	// font's top and bottom at lineHeight / 2.
            	this.canvas.drawText(textString, 
            			(maxTextWidth - textWidth ) / 2 + textRect1.width() / 2, 
            			(lineHeight - fontMetrics.top - fontMetrics.bottom) / 2.0f, 
            			this.textPaint);
            	// Integer division: 200 px over 3 characters stores 66, not 66.67.
            	charWidth = textWidth / length;
            } else {
            	this.canvas.drawText(textString, 
            			maxTextWidth, 
            			(lineHeight - fontMetrics.top - fontMetrics.bottom) / 2.0f, 
            			this.textPaint);
            }
		}
    	
        /**
         * Fills a black circle on the canvas stored by onDraw.
         */
        public void drawBlackDot(float xpos, float ypos, float radius){
    	
        			
						canvas.drawCircle(xpos, ypos, radius, blackPaint);
			}
        
  /**
   * Strokes the segment in the 5 px red paint, through the canvas stored by onDraw.
   */
  public void drawRedLine(float startX, float startY, float stopX, float stopY) {
				Path dash = new Path();
				dash.moveTo(startX, startY);
				dash.lineTo(stopX, stopY);
				dash.close();
				canvas.drawPath(dash, redPaint);

		}


    	/**
    	 * This method must be called in the onDraw() method.
    	 */
    	public void drawWhiteDot(float xpos, float ypos, float radius){
    	
    	
						canvas.drawCircle(xpos, ypos, radius, whitePaint);
			}
			/**
			 * Uses the 30 px white stroke, so these arms are much wider than the black and red
			 * lines.
			 */
			public void drawWhiteLine(float startX, float startY, float stopX, float stopY) {
				Path dash = new Path();
				dash.moveTo(startX, startY);
				dash.lineTo(stopX, stopY);
				dash.close();
				canvas.drawPath(dash, whiteStrokePaint);

			}

    	/**
    	 * 
    	 * 获取外圆角矩形的圆角半径
    	 */
    	private float[] getOutterRadii() {
    		// Eight values in x/y pairs, one pair per corner as RoundRectShape expects; each false
    		// flag zeroes its pair so that corner stays square.
    		float r = cornerRadius;
    		
    		float[] radii = {r, r, r, r, r, r, r, r};
    		if (! topLeftRounded) {
    			radii[0] = 0;
    			radii[1] = 0;
    		}
    		if (! topRightRounded) {
    			radii[2] = 0;
    			radii[3] = 0;
    		}
    		if (! bottomLeftRounded) {
    			radii[4] = 0;
    			radii[5] = 0;
    		}
    		if (! bottomRightRounded) {
    			radii[6] = 0;
    			radii[7] = 0;
    		}
    		return radii;
    	}
    	
    	/**
    	 * Rebuilds every paint and the background from the current fields, so it must run after
    	 * those fields are set.
    	 */
    	private void initPaints() {
    		float[] outterRadii = getOutterRadii();
    	
    		grayPaint = new Paint();
    		grayPaint.setAntiAlias(true);
    		grayPaint.setColor(Color.GRAY);
    		grayPaint.setStyle(Paint.Style.FILL);
    		
    		grayPaint.setStrokeWidth(1);
			// No inner radii, so the shape is a solid rounded rectangle filled with fillColor.
			backgroundDrawable = new ShapeDrawable(new RoundRectShape(outterRadii,null,null));
			Paint backgroundPaint = backgroundDrawable.getPaint();
			backgroundPaint.setColor(fillColor);
			backgroundPaint.setStyle(Paint.Style.FILL);
			backgroundPaint.setStrokeWidth(strokeWidth);
			
			blackPaint = new Paint();
    		blackPaint.setAntiAlias(true);
    		blackPaint.setColor(Color.BLACK	);
    		blackPaint.setStyle(Paint.Style.FILL);
    		
    		blackPaint.setStrokeWidth(1);
    		
    		whitePaint = new Paint();
    		whitePaint.setAntiAlias(true);
    		whitePaint.setColor(Color.WHITE);
    		whitePaint.setStyle(Paint.Style.FILL);
    		
    		whitePaint.setStrokeWidth(1);
    		
    		
    		whiteStrokePaint = new Paint();
    		whiteStrokePaint.setAntiAlias(true);
    		whiteStrokePaint.setColor(Color.WHITE);
    		whiteStrokePaint.setStyle(Paint.Style.STROKE);
    		
    		whiteStrokePaint.setStrokeWidth(30);
    		
    		
    		blackStrokePaint = new Paint();
    		blackStrokePaint.setAntiAlias(true);
    		blackStrokePaint.setColor(Color.BLACK);
    		blackStrokePaint.setStyle(Paint.Style.STROKE);
    		
    		blackStrokePaint.setStrokeWidth(5);
    		
    		
    		redPaint = new Paint();
    		redPaint.setAntiAlias(true);
    		redPaint.setColor(Color.RED);
    		redPaint.setStyle(Paint.Style.STROKE);
    		
    		redPaint.setStrokeWidth(5);

    	}
    	
    	@Override
    	protected void onDraw(Canvas canvas) {
    		super.onDraw(canvas);
    		// Stored before any helper runs, since they all draw through this field.
    		this.canvas = canvas;
        	
        	 // Draw the background
    		boundsRect.left = 0 ;
    		boundsRect.top = 0;
    		boundsRect.bottom = (int) viewHeight;
    		boundsRect.right = (int) viewWidth;
    		// The background spans viewWidth × viewHeight from the origin, whatever size the view
    		// was measured at.
    		backgroundDrawable.setBounds(boundsRect);
    		backgroundDrawable.draw(canvas);
    		// Moves the origin to the dial centre: half the width across and 0.4 of the width
    		// down, both taken from viewWidth.
    		canvas.translate((float)(viewWidth*0.5), (float)(viewWidth*0.4));
    		drawGrayDot(0, 0,ringWidth*viewWidth);
    		
    		// Positive y points down, so this arm runs straight down from the centre.
    		drawWhiteLine(0, 0, 0, tickLength*viewHeight);

    		drawWhiteDot(0, 0, 15);
    		
	        // A 270° clockwise turn makes +x point up, so a tick angle of 0 points up and 90
	        // points right.
	        canvas.rotate(270);
	      for(int j=0;j<tickAngles.size();j++) {
	        // Each angle is applied and then undone after drawing, so angles are measured from the
	        // upward direction and do not add up.
	        canvas.rotate(tickAngles.get(j));
	        
	        drawWhiteLine(0, 0, tickLength*viewHeight, 0);
	       
	        
	        // The last entry also gets a red line over its white arm, setting it apart from the
	        // others.
	        if(j==tickAngles.size()-1) {
	        	drawRedLine(0, 0, tickLength*viewHeight, 0);
	        	
	        }
	        canvas.rotate(-tickAngles.get(j));
	        
	      }
	      
	        // Under the same 270° turn, -x points down, laying the black line over the downward
	        // white arm.
	        drawBlackLine(0, 0, -tickLength*viewHeight, 0);
	        drawBlackDot(0, 0, 3);
	        canvas.rotate(-270);
	        
	        // Undoes the translation so the text is laid out from the view's top-left corner.
	        canvas.translate(-(float)(viewWidth*0.5), -(float)(viewWidth*0.4));
	        // The suffix is the unit string plus the one character appended below; drawTopText
	        // sizes that many trailing characters separately.
	        suffixLength=labels[1].length()+1;
	        drawTopText(labels[0]+labels[1]+"后");

	        // Must run before drawWrappedText, which needs the charWidth stored here.
	        drawBottomText(labels[2]);
	        // Set from the same string passed next, so drawWrappedText's length check always
	        // passes from here.
	        thirdTextLength=labels[3].length();
	        drawWrappedText(labels[3]); 
	        
	     	// Clears the queued ticks so the next draw shows only newly added angles.
	     	tickAngles.clear();
    	}

		/**
		 * 绘制第一行文字：数值按textSize绘制，末尾的后缀按textScale缩放
		 */
		public void drawTopText(String textString) {
				
			 
				// Init
	            
	            this.textPaint.setAntiAlias(true);
	            this.textPaint.setColor(Color.WHITE);
	            this.textPaint.setTextAlign(Paint.Align.CENTER);
	            this.textPaint.setTypeface(Typeface.DEFAULT_BOLD);
	            
	            
	            // Same clamp as in drawBottomText.
	            if (textScale <= 0 || textScale > 1) {
	            	textScale = 1;
	            }
	            
	            int length = textString.length();
	            if (length < 1)
	            	return ;
	            
	            maxTextWidth = (int) (viewWidth * 0.98);
	            // Centres this line on 0.55 of viewHeight.
	            lineHeight = (int) (viewHeight*1.1);
	            
	            float scaledDensity = scaledDensityOf(this.getContext());
	            
	            float realTextSize = textSize + 1;
	            Rect textRect1 = new Rect();
	            Rect textRect2 = new Rect();
	            // Measures the leading part at full size and the last suffixLength characters at
	            // the scaled size, shrinking both until their widths together fit maxTextWidth.
	            do {
	            	realTextSize -= 1;
	                this.textPaint.setTextSize(realTextSize * scaledDensity);
	                this.textPaint.getTextBounds(textString, 0, 
	                		length - suffixLength, textRect1);
	                this.textPaint.setTextSize(textScale * realTextSize * scaledDensity);
	                this.textPaint.getTextBounds(textString, length - suffixLength, 
	                		length, textRect2);
	               
	            } while (textRect1.right - textRect1.left + 
	            		textRect2.right - textRect2.left > maxTextWidth);
	            
	            // These metrics come from the scaled suffix size, the last size set in the loop.
	            Paint.FontMetrics fontMetrics = this.textPaint.getFontMetrics();
	            // From onDraw the text always ends with the full suffix, so this branch is the one
	            // taken.
	            if(length >= suffixLength) {
	            	int numberWidth = textRect1.right - textRect1.left;
	            	int suffixWidth = textRect2.right - textRect2.left;
	            	this.textPaint.setTextSize(realTextSize * textScale * scaledDensity);
	            	// Both parts are centred as one block with margin m = (maxTextWidth -
	            	// numberWidth - suffixWidth) / 2. With 490, 150 and 100, m is 120, the suffix
	            	// centre is 150 + 120 + 50 + 5 = 325 (a 5 px gap) and the number centre below
	            	// is 120 + 75 = 195.
	            	this.canvas.drawText(textString.substring(length-suffixLength), 
	            			numberWidth + (maxTextWidth - numberWidth - suffixWidth) / 2 + 
	            			textRect2.width() / 2 + 5, 
	            			(lineHeight - fontMetrics.top - fontMetrics.bottom) / 2.0f, 
	            			this.textPaint);
	            	// Back to full size for the leading part.
	            	this.textPaint.setTextSize(realTextSize * scaledDensity);
	            	this.canvas.drawText(textString.substring(0, length-suffixLength), 
	            			(maxTextWidth - numberWidth - suffixWidth) / 2 + textRect1.width() / 2, 
	            			(lineHeight - fontMetrics.top - fontMetrics.bottom) / 2.0f, 
	            			this.textPaint);
	            } else {
	            	this.canvas.drawText(textString, 
	            			maxTextWidth, 
	            			(lineHeight - fontMetrics.top - fontMetrics.bottom) / 2.0f, 
	            			this.textPaint);
	            }
			}



		/**
		 * 绘制第三行文字，超出一行时换到下一行，两行仍放不下时以"..."结尾
		 */
		public void  drawWrappedText(String textString) {
			 
			// Init
            
            this.textPaint.setAntiAlias(true);
            this.textPaint.setColor(Color.WHITE);
            this.textPaint.setTextAlign(Paint.Align.CENTER);
            this.textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            
            
            if (textScale <= 0 || textScale > 1) {
            	textScale = 1;
            }
            
            int length = textString.length();
            if (length < 1)
            	return ;
            
            maxTextWidth = (int) (viewWidth * 0.98);
            // The first line is centred on 0.83 of viewHeight and the second on 0.95, half of
            // secondLineHeight.
            lineHeight = (int) (viewHeight*1.66);
            secondLineHeight = (int) (viewHeight*1.9);
            float scaledDensity = scaledDensityOf(this.getContext());
            
            float realTextSize = textSize + 1;
            Rect singleRect = new Rect();
            Rect textRect = new Rect();
           
            // Read before this method sets any size, so the metrics reflect the size textPaint
            // kept from the previous text call.
            Paint.FontMetrics fontMetrics = this.textPaint.getFontMetrics();
            if(length >= thirdTextLength) { 
            	// maxTextWidth / charWidth estimates the characters per line; with 490 and 30 it
            	// is 16.33, so up to 16 characters take this one-line branch. A charWidth of 0
            	// makes the ratio infinite, so every length lands here.
            	if(length <= maxTextWidth/charWidth) {
             do {
            	realTextSize -= 1;
                this.textPaint.setTextSize(textScale * realTextSize * scaledDensity);
                this.textPaint.getTextBounds(textString, 0, length, textRect);
            } while (textRect.right - textRect.left > maxTextWidth);
            	this.textPaint.setTextSize(realTextSize * textScale * scaledDensity);
            	this.canvas.drawText(textString,
            			(maxTextWidth - textRect.right + textRect.left ) / 2 + textRect.width() / 2, 
        			(lineHeight - fontMetrics.top - fontMetrics.bottom) / 2.0f, 
        			this.textPaint);
            	} else if(length > maxTextWidth/charWidth && length <= 
                    		maxTextWidth/charWidth*2-1)
                    {
                    	
                    	// Only the first line's characters are measured, and the size found is
                    	// used for both lines.
                    	do {
                        	realTextSize -= 1;
                            this.textPaint.setTextSize(textScale * realTextSize * scaledDensity);
                            this.textPaint.
                            getTextBounds(textString, 0, (int)(maxTextWidth/charWidth), singleRect);
                            
                        } while (singleRect.right - singleRect.left > maxTextWidth);
                        
                    	int singleLength = singleRect.right - singleRect.left;
                    	this.textPaint.setTextSize(realTextSize * textScale * scaledDensity);
                    	this.canvas.drawText(textString.substring(0,(int)(maxTextWidth/charWidth)), 
                    			singleRect.width() / 2 + (maxTextWidth - singleLength) / 2, 
                    			(lineHeight - fontMetrics.top - fontMetrics.bottom) / 2.0f, 
                    			this.textPaint); 
                    	// Same x as the first line, which works out to about maxTextWidth / 2, so
                    	// both lines share one centre. In the example, lengths 17 to 31 split
                    	// after character 16.
                    	this.canvas.drawText(textString.substring((int)(maxTextWidth/charWidth),length), 
                    			singleRect.width() / 2 + (maxTextWidth - singleLength) / 2, 
                    			(secondLineHeight - fontMetrics.top - fontMetrics.bottom) / 2.0f, 
                    			this.textPaint); 
                    		
                    	
                    
                    }
                    else if(length > maxTextWidth/charWidth) {
                    	// Longer text keeps 16 characters on the first line and draws characters
                    	// 16 up to length - 2 followed by "..." on the second; 40 characters leave
                    	// 22 before the dots.
                    	do {
                        	realTextSize -= 1;
                            this.textPaint.setTextSize(textScale * realTextSize * scaledDensity);
                            this.textPaint.
                            getTextBounds(textString, 0, (int)(maxTextWidth/charWidth), singleRect);
                           
                            
                        } while (singleRect.right - singleRect.left > maxTextWidth);
                    	int singleLength = singleRect.right - singleRect.left;
                    	this.textPaint.setTextSize(realTextSize * textScale * scaledDensity);
                    	this.canvas.drawText(textString.substring(0,(int)(maxTextWidth/charWidth)), 
                    			singleRect.width() / 2 + (maxTextWidth - singleLength) / 2, 
                    			(lineHeight - fontMetrics.top - fontMetrics.bottom) / 2.0f, 
                    			this.textPaint); 
                    	this.canvas.drawText((textString.substring((int)(maxTextWidth/charWidth),
                    			length-2)+"..."), 
                    			singleRect.width() / 2 + (maxTextWidth - singleLength) / 2, 
                    			(secondLineHeight - fontMetrics.top - fontMetrics.bottom) / 2.0f, 
                    			this.textPaint); 
                    	
                    	
                    }


        	} else {
        		// Only reached when the text is shorter than thirdTextLength, which onDraw never
        		// passes; the text is drawn at the current size, centred on maxTextWidth.
        		this.canvas.drawText(textString,
              			
     			 maxTextWidth, 
     			(lineHeight - fontMetrics.top - fontMetrics.bottom) / 2.0f, 
     			this.textPaint);
     	
	}
    			
	}
    	
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				
	        // EXACTLY takes the given size, AT_MOST caps the defaults 300 × 500 at the limit, and
	        // anything else uses those defaults. Drawing ignores this result and uses viewWidth
	        // and viewHeight.
	        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
	        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
	        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
	        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
	        
	        int width;
	        int height;
	        
	        if (widthMode == MeasureSpec.EXACTLY) {
	            //Must be this size
	        	width = widthSize;
	        } else if (widthMode == MeasureSpec.AT_MOST) {
	            //Can't be bigger than...
	        	width = Math.min(300, widthSize);
	        } else {
	            //Be whatever you want
	        	width = 300;
	        }
	
	        if (heightMode == MeasureSpec.EXACTLY) {
	            //Must be this size
	        	height = heightSize;
	        } else if (heightMode == MeasureSpec.AT_MOST) {
	            //Can't be bigger than...
	        	height = Math.min(500, heightSize);
	        } else {
	            //Be whatever you want
	        	height = 500;
	        }
	        
	        //MUST CALL THIS
	        setMeasuredDimension(width, height);
			
		}
    	
}
