/*
 * Draws the timetable grid. After a label column of view_30dp, vertical lines split the width into
 * columnCount cells, and horizontal lines split the height into rowCount rows, with the rows
 * numbered from 1 in the label column. All sizes are recomputed in each onDraw from the current
 * view size.
 */
package org.alrenor.ui.school.course;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.widget.ImageView;

import org.alrenor.R;

public class CourseContentView extends ImageView {
	String tag = "CourseContentView";
	private int viewHeight;
	private int viewWidth;
	private float textX = 0;
	private float textY = 0;
	private int labelWidth = getResources().getDimensionPixelSize(R.dimen.view_30dp);

	int rowCount = 8;
	int columnCount = 5;
	
	private int cellWidth = 0;
	private int cellHeight = 0;

	private Paint linePaint;
	TextPaint textPaint;
	Paint.FontMetrics fontMetrics;


	public CourseContentView(Context context,int row,int column) {
		super(context);
		rowCount = row;
		columnCount = column;
		linePaint = new Paint();
		linePaint.setAntiAlias(true);
		linePaint.setColor(Color.rgb(232, 233, 232));
		linePaint.setStrokeWidth(1.0f);

		textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_14sp));

		fontMetrics = textPaint.getFontMetrics();

	}

	@Override
	protected void onDraw(Canvas canvas) {
		

		viewHeight = getHeight();
		viewWidth = getWidth();
		
		
		textPaint.setColor(Color.rgb(0x85, 0xcb, 0xf8));
		// 画纵向边框
		cellWidth = (viewWidth - labelWidth)/columnCount;

		for (int i = 0; i <= columnCount; ++i) {
			canvas.drawLine(cellWidth * i + labelWidth, 0, cellWidth * i + labelWidth, viewHeight,
					linePaint);
		}
		
		textPaint.setColor(Color.rgb(0x0, 0x0, 0x0));
		// 画横向边框
		cellHeight = viewHeight / rowCount;
		// The loop runs rowCount + 1 times so the bottom border is drawn; the label for that last
		// pass lands below the final row.
		for (int i = 0; i <= rowCount; ++i) {
			canvas.drawLine(0, cellHeight * i, viewWidth,
					cellHeight * i, linePaint);
			// 绘制节数
			String strTxt = i + "";
			textX = (labelWidth - textPaint.measureText(strTxt)) / 2.0f;
			//计算基线，保证居中。

			textY = cellHeight * i+ (cellHeight - (fontMetrics.bottom - fontMetrics.top)) / 2.0f - fontMetrics.top;
			canvas.drawText("" + (i+1), textX, textY, textPaint);
		}


		super.onDraw(canvas);
	}

	
}
