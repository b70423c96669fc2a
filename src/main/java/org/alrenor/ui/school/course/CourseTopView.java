/*
 * Draws the header strip above the grid. It draws a top and bottom line, centres the first
 * courseViewTitle entry in the view_30dp label column, and centres columnCount further titles in
 * equal columns.
 */
package org.alrenor.ui.school.course;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.widget.ImageView;

import org.alrenor.R;

public class CourseTopView extends ImageView {
	   String tag = "CourseTopView";
	private int viewHeight;
	private int viewWidth;
	private int headerHeight = getResources().getDimensionPixelSize(R.dimen.view_30dp);
	private int labelWidth = getResources().getDimensionPixelSize(R.dimen.view_30dp);
	private float textX = 0;
	private float textY = 0;
	private int cellWidth = 0;

	
	int columnCount = 5;
	
	String[] titles;

	Paint linePaint;
	TextPaint textPaint;
	Paint.FontMetrics fontMetrics;
	
	public CourseTopView(Context context,int column) {
		super(context);
		columnCount = column;
		titles = getResources().getStringArray(R.array.courseViewTitle);
		linePaint = new Paint();
		linePaint.setAntiAlias(true);
		linePaint.setColor(Color.rgb(0xe3, 0xe3, 0xe3));
		linePaint.setStrokeWidth(1.0f);

		textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_14sp));
		textPaint.setColor(Color.rgb(0x0, 0x0, 0x0));

		
		fontMetrics = textPaint.getFontMetrics();
		setBackgroundColor(context.getResources().getColor(R.color.blue2));

		
	}
	
	

	@Override
	protected void onDraw(Canvas canvas) {
		
		viewHeight = getHeight();
		viewWidth = getWidth();
		// 横向分隔线
		canvas.drawLine(0, headerHeight, viewWidth, headerHeight, linePaint);
		canvas.drawLine(0, 0, viewWidth, 0, linePaint);
		// The baseline centres the text within headerHeight, computed the same way as the grid's
		// row labels.
		textY = (headerHeight - (fontMetrics.bottom - fontMetrics.top)) / 2.0f - fontMetrics.top;
		// 画纵向边框
		cellWidth = (viewWidth - labelWidth)/columnCount;


		textX = (labelWidth - textPaint.measureText(titles[0])) / 2.0f;
		canvas.drawText(titles[0], textX, textY, textPaint);
		
		// Reads titles[1] through titles[columnCount], so the array needs at least columnCount + 1
		// entries.
		for(int i=0;i<columnCount;++i){
			canvas.drawLine(cellWidth * i + labelWidth, 0, cellWidth * i + labelWidth, viewHeight,
					linePaint);
			//绘制列名称
			
			textX = (cellWidth - textPaint.measureText(titles[i+1])) / 2.0f+cellWidth * i + labelWidth;
			canvas.drawText(titles[i+1], textX, textY, textPaint);
		}


		super.onDraw(canvas);
	}

}
