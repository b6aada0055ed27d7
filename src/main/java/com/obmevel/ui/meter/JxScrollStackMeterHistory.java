package com.obmevel.ui.meter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

/**
 Display a series of values
 **/
@SuppressWarnings("serial")
public class JxScrollStackMeterHistory extends Component
{
	private double[][] values = null;
	/**
	 * Ring-buffer slot for the next averaged sample. It moves backwards, so the newest value sits
	 * at writeIndex + 1.
	 */
	private int writeIndex = 0;
	private int cellSize = 10;
	private Color cellColor = new Color(0, 128, 64);
	private Color[] colors = null;
	private double minValue = 0;
	private double maxValue = 1;
	private int stepSize = 3;
	private Font font = new Font("Arial", Font.PLAIN, 10);

	private String[] legends = null;
	private int scaleStep = 1;
	
	private int averagePointSize = 5; //the higher the number, the slower will be the response to events from initial 0 to target x, but will be more smoothing the curve
	private double[][] averageBuffer = null;
	private int averageIndex = 0;
	
	/**
	 Constructor
	 **/
	public JxScrollStackMeterHistory(int seriesCount, int pointCount)
	{
		// Indexed [series][point]. seriesCount must be at least 1, since paint and setValue read
		// values[0].
		values = new double[seriesCount][pointCount];
		
		// Must exist before setAveragePointSize below, which sizes the average buffer from
		// colors.length.
		colors = new Color[seriesCount];
		legends = new String[seriesCount];
		for (int i = 0; i < seriesCount; i++)
		{
			colors[i] = new Color(0, 255, 0);
			legends[i] = null;
		}
		setBackground(Color.black);
		setAveragePointSize(getAveragePointSize()); //generate the initial buffer
	}
	
	public void setAveragePointSize(int averagePointSize)
	{
		this.averagePointSize = averagePointSize;
		averageBuffer = new double[colors.length][averagePointSize];
		averageIndex = 0;
	}
	
	public int getAveragePointSize() 
	{
		return averagePointSize;
	}

	public void setLegend(int series, String legend)
	{
		legends[series] = legend;
	}

	public String getLegend(int series)
	{
		return (legends[series]);
	}

	/**
	 Set the color of the specified series
	 **/
	public void setColor(int series, Color color)
	{
		colors[series] = color;
	}

	/**
	 Returns the color of the specified series
	 **/
	public Color getColor(int series)
	{
		return (colors[series]);
	}

	/**
	 Set the minimum value along the y axis
	 **/
	public void setMinValue(double minValue)
	{
		this.minValue = minValue;
	}

	/**
	 Returns the minimum value along the y axis
	 **/
	public double getMinValue()
	{
		return (minValue);
	}

	/**
	 Set the maximum value along the y axis
	 **/
	public void setMaxValue(double maxValue)
	{
		this.maxValue = maxValue;
		scaleStep = Math.max(1, (int) (maxValue / 2));
	}

	/**
	 Returns the maximum value along the y axis
	 **/
	public double getMaxValue()
	{
		return (maxValue);
	}

	/**
	 Set the step size along the x axis
	 **/
	public void setStepSize(int stepSize)
	{
		this.stepSize = stepSize;
	}

	/**
	 Returns the step size along the x axis
	 **/
	public int getStepSize()
	{
		return (stepSize);
	}

	/**
	 Returns the offset index
	 **/
	private int offsetIndex(int index, int offset, int pointCount)
	{
		// Wraps index + offset into [0, pointCount) when the offset is at most pointCount in size.
		// For example, offsetIndex(0, -1, 10) is 9 and offsetIndex(9, 2, 10) is 1.
		int result = index + offset;
		if (result >= pointCount)
			result -= pointCount;
		else if (result < 0)
			result = pointCount + result;
		return (result);
	}

	/**
	 Set the new set of values
	 **/
	public void setValue(double[] value)
	{
		// Only every averagePointSize-th call stores a point. The averages overwrite the caller's
		// array, which must not be longer than seriesCount.
		for (int i = 0; i < value.length; i++)
		{
			averageBuffer[i][averageIndex] = value[i];
		}
		averageIndex++;
		if (averageIndex == getAveragePointSize())
		{
			averageIndex = 0;
			for (int i = 0; i < value.length; i++)
			{
				double sum = 0;
				for (int j = 0; j < averageBuffer[i].length; j++)
				{
					sum += averageBuffer[i][j];
				}
				value[i] = sum / averageBuffer[i].length;
			}
			
			for (int index = 0; index < value.length; index++)
			{
				values[index][writeIndex] = value[index];
				// Unlike the bar meter, each series is checked on its own rather than as a total.
				// The maximum only grows, by scaleStep.
				while (value[index] > maxValue * 0.9)
				{
					maxValue += scaleStep;
				}
			}
			
			// Stepping backwards makes the slot just written the first one paint reads.
			writeIndex = offsetIndex(writeIndex, -1, values[0].length);
			repaint();
		}
	}

	/**
	 Set the cell size
	 **/
	public void setCellSize(int cellSize)
	{
		this.cellSize = cellSize;
	}

	/**
	 Returns the cell size
	 **/
	public int getCellSize()
	{
		return (cellSize);
	}

	/**
	 Set the cell color
	 **/
	public void setCellColor(Color cellColor)
	{
		this.cellColor = cellColor;
	}

	/**
	 Returns the cell color
	 **/
	public Color getCellColor()
	{
		return (cellColor);
	}

	@Override
	public void paint(Graphics g)
	{
		int w = this.getSize().width;
		int h = this.getSize().height;
		g.fillRect(0, 0, this.getSize().width, this.getSize().height);
		drawGrid(g);
		int j;
		int x;
		int y, previousY;
		int stepSize = getStepSize();
		getMinValue();
		double maxValue = getMaxValue();
		int readIndex;
		int length = values[0].length;
		int seriesCount = values.length;
		for (int i = 0; i < seriesCount; i++)
		{
			g.setColor(colors[i]);
			x = w;
			previousY = 0;
			for (j = 0; j < length; j++)
			{
				// j = 0 is the newest point, drawn at the right edge, with older points moving
				// left by stepSize.
				readIndex = offsetIndex(writeIndex, j + 1, length); // skip current integration element
				// Maps 0 to h - 1 and maxValue to -1. minValue does not enter the mapping.
				y = h - (int) (values[i][readIndex] * h / maxValue) - 1;
				if (j > 0)
					g.drawLine(x, previousY, x - stepSize, y);
				previousY = y;
				x -= stepSize;
				// Stops once the next point would fall left of stepSize, even if older points
				// remain.
				if (x < stepSize)
					break; // clip the ends
			}
		}
		drawLegend(g);
	}

	/**
	 This method is responsible for drawing a small line, followed by a description string.

	 It's used to present the color used for each series
	 **/
	private void drawLegend(Graphics g)
	{
		g.setFont(font);
		int x0 = 4;
		int y0 = 0;
		int lineLength = 10;
		int lineHeight = g.getFontMetrics().getHeight();
		int lineDescent = g.getFontMetrics().getDescent();
		int length = legends.length;
		for (int i = 0; i < length; i++)
		{
			String legend = legends[i];
			if (legend != null)
			{
				g.setColor(colors[i]);
				g.drawLine(x0, y0 + lineHeight / 2, x0 + lineLength, y0 + lineHeight / 2);
				g.drawString(legend, x0 + lineLength + 4, y0 + lineHeight - lineDescent);
				// Only non-null legends take a row, so unset series leave no gap.
				y0 += lineHeight;
			}
		}
	}

	/**
	 Draw a grid on the background
	 **/
	private void drawGrid(Graphics g)
	{
		Dimension d = getSize();
		Color color = getCellColor();
		int cellSize = getCellSize();
		int xx;
		int y;
		// The extra row and column make the lines reach the far edges. Rows are counted from the
		// bottom, so the first one lies at height - 1.
		int rows = d.height / cellSize + 1;
		int columns = d.width / cellSize + 1;
		g.setColor(color);
		for (int i = 0; i < columns; i++)
		{
			xx = i * cellSize;
			g.drawLine(xx, 0, xx, d.height);
		}
		for (int i = 0; i < rows; i++)
		{
			y = d.height - (i * cellSize) - 1;
			g.drawLine(0, y, d.width, y);
		}
	}
}
