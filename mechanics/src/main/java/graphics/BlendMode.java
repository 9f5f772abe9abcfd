package graphics;

import com.jogamp.opengl.GL2;

/** Blending presets. */
public enum BlendMode {
	NORMAL(GL2.GL_FUNC_ADD, GL2.GL_SRC_ALPHA, GL2.GL_ONE_MINUS_SRC_ALPHA),
	/** Inverts what lies behind, as far as the drawn colour goes. */
	INVERT(GL2.GL_FUNC_ADD, GL2.GL_ONE_MINUS_DST_COLOR, GL2.GL_ONE_MINUS_SRC_COLOR),
	ADD(GL2.GL_FUNC_ADD, GL2.GL_SRC_ALPHA, GL2.GL_ONE),
	/**
	 * Reverse subtract gives what lies behind minus the drawn colour times its alpha.
	 */
	SUBTRACT(GL2.GL_FUNC_REVERSE_SUBTRACT, GL2.GL_SRC_ALPHA, GL2.GL_ONE),
	/** Each channel becomes the smaller of the drawn and the present value; alpha plays no part. */
	MIN_RGB(GL2.GL_MIN, GL2.GL_ONE, GL2.GL_ONE),
	/** For colours already multiplied by their alpha. */
	PREMULTIPLIED(GL2.GL_FUNC_ADD, GL2.GL_ONE, GL2.GL_ONE_MINUS_SRC_ALPHA);

	private final int equation, src, dst;

	BlendMode(int equation, int src, int dst) {
		this.equation = equation;
		this.src = src;
		this.dst = dst;
	}

	/**
	 * Both the equation and the factors are set, so a mode fully replaces the one before it.
	 */
	public void set() {
		GFX.gl.glBlendEquation(equation);
		GFX.gl.glBlendFunc(src, dst);
	}
}
