// Stand-in for the JPEG export of com.talverex.teechart (chart renderer that can't be had): writes the
// plainly painted chart as a real JPEG file.
package com.talverex.teechart.exports;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import com.talverex.teechart.TChart;

public class JPEGFormat {
	private final TChart chart;
	private final int width;
	private final int height;

	JPEGFormat(TChart chart, int width, int height) {
		this.chart = chart;
		this.width = width;
		this.height = height;
	}

	public void save(String fileName) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		try {
			chart.paint(g, width, height);
		} finally {
			g.dispose();
		}
		if (!ImageIO.write(image, "jpg", new File(fileName)))
			throw new IOException("no JPEG writer");
	}
}
