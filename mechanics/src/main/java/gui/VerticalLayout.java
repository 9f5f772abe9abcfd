/*
 * Each layout pass measures the visible components' preferred sizes, places the stack by the
 * anchor, and sets each component's bounds in turn. Nothing is cached between passes, so adding or
 * removing components needs no bookkeeping.
 */
package gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Stacks the visible components of a container from top to bottom at their preferred heights.
 * Alignment: 0 centre, 1 right, 2 left, 3 the full width. Anchor of the stack when the
 * container is taller: 0 centre, 1 top, 2 bottom.
 */
public class VerticalLayout implements LayoutManager {
	private final int vgap, alignment, anchor;

	public VerticalLayout(int vgap, int alignment, int anchor) {
		this.vgap = vgap;
		this.alignment = alignment;
		this.anchor = anchor;
	}

	@Override
	public void layoutContainer(Container parent) {
		Insets in = parent.getInsets();
		int width = parent.getWidth() - in.left - in.right;
		// This is negative when the container is shorter than preferred; anchor 0 then shifts the
		// stack up by half the shortfall, and anchor 2 by all of it. Any other anchor value acts
		// as the top.
		int extra = parent.getHeight() - preferredLayoutSize(parent).height;
		int y = in.top + (anchor == 0 ? extra / 2 : anchor == 2 ? extra : 0);
		for (Component c : parent.getComponents()) {
			if (!c.isVisible())
				continue;
			Dimension d = c.getPreferredSize();
			// Unless alignment is 3, a component is never wider than the space inside the insets;
			// any alignment value other than 0, 1 or 3 puts it on the left.
			int w = alignment == 3 ? width : Math.min(d.width, width);
			int x = in.left + (alignment == 0 ? (width - w) / 2 : alignment == 1 ? width - w : 0);
			c.setBounds(x, y, w, d.height);
			y += d.height + vgap;
		}
	}

	@Override
	public Dimension preferredLayoutSize(Container parent) {
		Insets in = parent.getInsets();
		int w = 0, h = 0, n = 0;
		for (Component c : parent.getComponents()) {
			if (!c.isVisible())
				continue;
			Dimension d = c.getPreferredSize();
			w = Math.max(w, d.width);
			h += d.height;
			n++;
		}
		// Gaps fall only between visible components: three of height 20 with vgap 5 give 60 + 2*5
		// = 70. With none visible, the max keeps the gap term at 0.
		return new Dimension(w + in.left + in.right, h + Math.max(0, n - 1) * vgap + in.top + in.bottom);
	}

	@Override
	public Dimension minimumLayoutSize(Container parent) {
		return preferredLayoutSize(parent);
	}

	@Override
	public void addLayoutComponent(String name, Component comp) {
	}

	@Override
	public void removeLayoutComponent(Component comp) {
	}
}
