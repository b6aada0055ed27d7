/*
 * Draws a vertical stacked meter in which each bar's smoothed value is a colored segment on top of
 * the previous one, with the total printed below and the current scale maximum printed above.
 * setValue collects one sample per bar into a buffer of averagePointSize slots. Only when the
 * buffer fills does it average the slots, store the results in barValues, raise maxValue if needed
 * and call repaint. paint then turns barValues into step counts against maxValue and draws them as
 * horizontal lines in two columns.
 */
package com.obmevel.ui.meter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.text.MessageFormat;

@SuppressWarnings("serial")
public class JxScrollStackMeterBar extends Component
{
	private Color barColor = new Color(0, 128, 64);
	private Color[] colors = null;

	private double minValue = 0;
	private double maxValue = 1;

	private double[] barValues = null;
	private int barCount = 2;

	private Color trackColor = new Color(0, 128, 0);
	private Color valueTextColor = new Color(0, 255, 0);
	private MessageFormat valueFormat = null;
	private Font font = new Font("Arial", Font.PLAIN, 10);
	private int scaleStep = 1;
	
	private int averagePointSize = 5; //the higher the number, the slower will be the response to events from initial 0 to target x, but will be more smoothing the curve
	/**
	 * Rows are bars and columns are samples gathered since the last average; averageIndex is the
	 * next column to fill.
	 */
	private double[][] averageBuffer = null;
	private int averageIndex = 0;

	public JxScrollStackMeterBar(int barCount)
	{
		colors = new Color[barCount];
		for (int i = 0; i < barCount; i++)
		{
			colors[i] = new Color(0, 255, 0);
		}
		// barValues must exist before setAveragePointSize runs, because the buffer's row count is
		// taken from barValues.length.
		barValues = new double[barCount];
		setBackground(Color.black);
		setAveragePointSize(getAveragePointSize()); //generate the initial buffer
	}

	public void setAveragePointSize(int averagePointSize)
	{
		this.averagePointSize = averagePointSize;
		// Reallocating drops any samples gathered so far, so the next average needs a full new set
		// of calls.
		averageBuffer = new double[barValues.length][averagePointSize];
		averageIndex = 0;
	}
	
	public int getAveragePointSize() 
	{
		return averagePointSize;
	}

	public void setValueFormat(MessageFormat format)
	{
		valueFormat = format;
	}

	public MessageFormat getValueFormat()
	{
		return (valueFormat);
	}

	public void setColor(int bar, Color color)
	{
		colors[bar] = color;
	}

	public Color getColor(int bar)
	{
		return (colors[bar]);
	}

	public void setMinValue(double minValue)
	{
		this.minValue = minValue;
	}

	public double getMinValue()
	{
		return (minValue);
	}

	public void setMaxValue(double maxValue)
	{
		this.maxValue = maxValue;
		// The step is half the new maximum but at least 1: a maximum of 10 gives 5, and a maximum
		// of 1 gives 0, raised to 1. setValue does not recompute it when it grows maxValue.
		scaleStep = Math.max(1, (int) (maxValue / 2));
	}

	public double getMaxValue()
	{
		return (maxValue);
	}

	public void setBarCount(int barCount)
	{
		this.barCount = barCount;
	}

	public int getBarCount()
	{
		return (barCount);
	}

	public void setBarColor(Color barColor)
	{
		this.barColor = barColor;
	}

	public Color getBarColor()
	{
		return (barColor);
	}

	/**
	 * The array must not be longer than the bar count, and its entries are overwritten with the
	 * averages.
	 */
	public void setValue(double[] value)
	{
		for (int i = 0; i < value.length; i++)
		{
			averageBuffer[i][averageIndex] = value[i];
		}
		averageIndex++;
		// With averagePointSize 5, the first four calls only store samples and the fifth averages
		// and publishes them.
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
			
			double totalValue = 0.0;
			for (int index = 0; index < value.length; index++)
			{
				barValues[index] = value[index];
				totalValue += value[index];
			}
			// The scale only grows. With max 10, step 5 and total 12: 12 > 9 raises max to 15,
			// then 12 <= 13.5 stops the loop.
			while (totalValue > maxValue * 0.9)
			{
				maxValue += scaleStep;
			}
			repaint();
		}
	}

	@Override
	public Dimension getPreferredSize()
	{
		return (new Dimension(68, 100));
	}

	@Override
	public void paint(Graphics g)
	{
		int w = this.getSize().width;
		int h = this.getSize().height;
		g.fillRect(0, 0, this.getSize().width, this.getSize().height);
		int columnPadding = 1;
		int textPadding = 24;
		int thinBarStep = 1;
		int thickBarStep = 2;
		int barCount = getBarCount();
		// With width 68 and barCount 2, this gives (68-3)/4 = 16 pixels, and the columns start at
		// x 17 and 34.
		int columnWidth = (w - (barCount + 1) * columnPadding) / (barCount + 2);
		// Every pair of steps uses 3 pixels, so the space between the two 24-pixel text bands
		// holds two thirds as many steps: a height of 100 gives 34.
		int thickBarStepCount = (thickBarStep * (h - textPadding - textPadding)) / (thickBarStep + thinBarStep);

		getMinValue();
		double maxValue = getMaxValue();

		int barValueLength = barValues.length;
		int[] barHeights = new int[barValueLength];
		for (int i = 0; i < barValueLength; ++i)
		{
			// A value of 5 against a max of 10 fills 17 of 34 steps.
			barHeights[i] = (int) (barValues[i] * thickBarStepCount / maxValue);
		}
		int thickBarPosition = -1;

		int stackPosition = 0;
		int gap = 0;

		int y0 = h - textPadding;

		for (int i = 0; i < thickBarStepCount; ++i)
		{
			// advance past every stacked bar that ends at or before this step
			while (i >= (stackPosition - 1))
			{
				// The while loop repeats, so zero-height bars are skipped. After the last bar,
				// stackPosition is pushed past the end so that the rest of the track uses
				// trackColor.
				if (thickBarPosition < barValueLength - 1)
				{
					stackPosition += barHeights[++thickBarPosition];
					g.setColor(getColor(thickBarPosition));
				}
				else
				{
					stackPosition = thickBarStepCount + 1;
					g.setColor(trackColor);
				}
			}

			int x0 = columnWidth + columnPadding;
			g.drawLine(x0, y0, x0 + columnWidth, y0);

			x0 = 2 * (columnWidth + columnPadding);
			g.drawLine(x0, y0, x0 + columnWidth, y0);

			// Even steps move up 1 pixel and odd steps move up 2, leaving a gap after every second
			// line.
			gap = i % thickBarStep == 0 ? 0 : thinBarStep;
			y0 -= (1 + gap);
		}
		MessageFormat valueFormat = getValueFormat();
		if (valueFormat != null)
		{
			g.setColor(valueTextColor);
			g.setFont(font);
			double totalValue = 0.0;
			for (int index = 0; index < barValueLength; index++)
			{
				totalValue += barValues[index];
			}
			// The total is centered horizontally, and its baseline is placed so the text sits in
			// the middle of the bottom band.
			String value = valueFormat.format(new Object[]
			{
					new Double(totalValue)
			});
			Rectangle r = g.getFontMetrics().getStringBounds(value, g).getBounds();
			g.drawString(value, (int) ((w - r.getWidth()) / 2.0),
					(int) (h - g.getFontMetrics().getDescent() - (textPadding - r.getHeight()) / 2.0));
			
			// The current maximum is drawn in the top band using the same centering.
			value = valueFormat.format(new Object[]
			{
					new Double(getMaxValue())
			});
			r = g.getFontMetrics().getStringBounds(value, g).getBounds();
			g.drawString(value, (int) ((w - r.getWidth()) / 2.0),
					(int) (textPadding - g.getFontMetrics().getDescent() - (textPadding - r.getHeight()) / 2.0));
		}
	}
}
