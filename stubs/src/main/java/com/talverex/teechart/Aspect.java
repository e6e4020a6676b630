// Stand-in for the view settings of a chart of com.talverex.teechart (chart renderer that can't be had).
// The plain image drawn by this stand-in is flat: only smoothing is used.
package com.talverex.teechart;

public class Aspect {
	boolean view3D, orthogonal, smoothingMode;
	int perspective, orthoAngle, rotation, chart3DPercent, elevation;

	public void setView3D(boolean view3D) {
		this.view3D = view3D;
	}

	public void setPerspective(int perspective) {
		this.perspective = perspective;
	}

	public void setOrthogonal(boolean orthogonal) {
		this.orthogonal = orthogonal;
	}

	public void setOrthoAngle(int orthoAngle) {
		this.orthoAngle = orthoAngle;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public void setChart3DPercent(int chart3DPercent) {
		this.chart3DPercent = chart3DPercent;
	}

	public void setElevation(int elevation) {
		this.elevation = elevation;
	}

	public void setSmoothingMode(boolean smoothingMode) {
		this.smoothingMode = smoothingMode;
	}
}
