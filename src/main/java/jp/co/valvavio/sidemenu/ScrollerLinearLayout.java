package jp.co.valvavio.sidemenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Scroller;

/**
 * サイドメニュー開閉用レイアウト
 *
 * A horizontal LinearLayout with two children: the side menu first, at the width its layout
 * params give, and the main content last, which is always as wide as this layout. Closed, the
 * layout is scrolled to the left edge of the content so that only the content shows; scroll()
 * slides the menu in or out.
 */
public class ScrollerLinearLayout extends LinearLayout {

	private static final int DURATION = 300;

	private Scroller scroller;
	private boolean open = false;

	public ScrollerLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// LinearLayout gives the content only the width left over by the menu, so it is measured
		// again at the full width.
		View content = getChildAt(getChildCount() - 1);
		content.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(content.getMeasuredHeight(), MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (scroller.isFinished()) {
			scrollTo(target(), 0);
		}
	}

	/**
	 * The scroll position that shows the left edge of the menu when open, of the content when
	 * closed. A menu given a negative left margin equal to its width sits left of 0, so the
	 * content starts at 0.
	 */
	private int target() {
		return open ? getChildAt(0).getLeft() : getChildAt(getChildCount() - 1).getLeft();
	}

	/**
	 * サイドメニューを開閉する
	 */
	public void scroll() {
		open = !open;
		scroller.startScroll(getScrollX(), 0, target() - getScrollX(), 0, DURATION);
		postOnAnimation(step);
	}

	/**
	 * Moves one animation frame on and asks for the next until the Scroller is done.
	 */
	private final Runnable step = new Runnable() {
		@Override
		public void run() {
			if (scroller.computeScrollOffset()) {
				scrollTo(scroller.getCurrX(), 0);
				postOnAnimation(this);
			}
		}
	};
}
