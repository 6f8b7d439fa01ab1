/*
 * Draws a vertical strip of 26 letters, A to Z, that the user drags along to jump to entries whose
 * first letter matches. initWithDataList must run after the view has a ViewGroup parent and before
 * any touch. It builds the map of letters that have data, adds the letter views, and adds a
 * floating indicator pin to the parent. Touches then update the highlighted letter and move and
 * fade the pin. Each change to a valid letter is reported to IndexStateListener. Letters with no
 * data are drawn gray and are ignored by touch.
 */
package cn.com.obrafen.ideat.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerticalAlphabetIndexerView extends LinearLayout {

	private static final String TAG = "VerticalAlphabetIndexerView";
	private static final char FIRST_INDEX_CHARACTER = 'A';
	private static final char LAST_INDEX_CHARACTER = 'Z';

	/**
	 * Lives in this view's parent, not in this view, so it can float beside the strip.
	 */
	private ViewGroup mIndicatorPin;
	private TextView mIndicatorPinTextView;

	private TextView mHighlightedView;

	private ObjectAnimator mShowIndicatorPinAnim;
	private ObjectAnimator mHideIndicatorPinAnim;
	private ObjectAnimator mMoveIndicatorPinAnim;

	private IndexStateListener mListener;
	/**
	 * Null until initWithDataList runs. Keys A to Z are always present after that, which lets
	 * get() be unboxed safely for those letters.
	 */
	private Map<Character, Boolean> mValidIndexesMap = null;

	private Rect mTempTransformRect;
	private boolean mShowIndicatorPinFirstTime;

	/**
	 * Fixed ids that let the RelativeLayout rules in createPin place the pin and its label
	 * relative to each other.
	 */
	private static final int ID_PIN = 512;
	private static final int ID_PIN_TEXT = ID_PIN + 1;

	public interface IndexStateListener {
		void onIndexChanged(char index);
	}

	public VerticalAlphabetIndexerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Always returns true, so this view keeps the whole gesture. DOWN and MOVE follow the finger,
	 * and UP and CANCEL fade the pin out.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = true;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_UP:
			hideIndicatorPin();
			break;
		case MotionEvent.ACTION_MOVE:
			updateIndexAtY(event.getY());
			break;
		case MotionEvent.ACTION_DOWN:
			updateIndexAtY(event.getY());
			break;
		case MotionEvent.ACTION_CANCEL:
			hideIndicatorPin();
			break;
		default:
			break;
		}
		return handled;
	}

	public void initWithDataList(List<String> dataList) {
		generateValidIndexesMap(dataList);
		initAlphabetIndexView();
		mIndicatorPin = createPin();
		((ViewGroup) getParent()).addView(mIndicatorPin);
		initIndicatorPinAnimator();
	}

	public void setIndexStateListener(IndexStateListener listener) {
		mListener = listener;
	}

	/**
	 * @param index
	 *            需要高亮的索引
	 */
	public void setHighlightIndexViewByIndex(char index) {
		int i = Character.toUpperCase(index)
				- Character.toUpperCase(FIRST_INDEX_CHARACTER);
		TextView specifiedView = (TextView) getChildAt(i);
		if (specifiedView != null && specifiedView != mHighlightedView) {
			highlightIndexView(specifiedView);
		}
	}

	private void init() {
		setClickable(true);
		setOrientation(VERTICAL);
		mShowIndicatorPinFirstTime = true;
		mTempTransformRect = new Rect();
	}

	private void generateValidIndexesMap(List<String> dataList) {
		// 初始化所有的索引
		mValidIndexesMap = new HashMap<Character, Boolean>(26);
		// Every letter starts invalid; the loop below marks those that start an entry. Each string
		// needs at least one character, or charAt(0) throws. A first character outside A to Z adds
		// a key that no letter view uses.
		for (char i = FIRST_INDEX_CHARACTER; i <= LAST_INDEX_CHARACTER; ++i) {
			mValidIndexesMap.put(i, false);
		}
		// 生成有效索引
		for (String data : dataList) {
			char firstLetter = Character.toUpperCase(data.charAt(0));
			mValidIndexesMap.put(firstLetter, true);
		}
	}

	private void initAlphabetIndexView() {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Weight 1 with no fixed height splits the strip's height evenly among the 26 letters.
		lp.weight = 1.0f;
		for (char i = FIRST_INDEX_CHARACTER; i <= LAST_INDEX_CHARACTER; ++i) {
			TextView item = new TextView(getContext());
			item.setLayoutParams(lp);
			item.setGravity(Gravity.CENTER_HORIZONTAL);
			item.setText(Character.toString(i));
			addView(item);
			// The first letter with data starts highlighted in red. Other valid letters are black,
			// and letters with no data are gray.
			if (mValidIndexesMap.get(i)) {
				if (mHighlightedView == null) {
					mHighlightedView = item;
					mHighlightedView.setTextColor(Color.RED);
				} else {
					item.setTextColor(Color.BLACK);
				}
			} else {
				item.setTextColor(Color.GRAY);
			}
		}
	}

	private RelativeLayout createPin() {
		RelativeLayout indicatorViewGroup = new RelativeLayout(getContext());
		indicatorViewGroup.setVisibility(View.INVISIBLE);
		Pin pin = new Pin(getContext());
		pin.setId(ID_PIN);
		// The pin is 25 px wide at the right edge and is stretched to the label's height by the
		// top and bottom alignment with it. The label sits to its left.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				25,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.ALIGN_BOTTOM, ID_PIN_TEXT);
		lp.addRule(RelativeLayout.ALIGN_TOP, ID_PIN_TEXT);
		pin.setLayoutParams(lp);
		indicatorViewGroup.addView(pin);

		mIndicatorPinTextView = new TextView(getContext());
		mIndicatorPinTextView.setId(ID_PIN_TEXT);
		lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.LEFT_OF, ID_PIN);
		mIndicatorPinTextView.setLayoutParams(lp);
		mIndicatorPinTextView.setPadding(20, 6, 20, 6);
		mIndicatorPinTextView.setTextColor(Color.WHITE);
		mIndicatorPinTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
		mIndicatorPinTextView.setGravity(Gravity.CENTER);
		mIndicatorPinTextView.setBackgroundColor(Color.GRAY);
		indicatorViewGroup.addView(mIndicatorPinTextView);

		return indicatorViewGroup;
	}

	private void initIndicatorPinAnimator() {
		mShowIndicatorPinAnim = ObjectAnimator.ofFloat(mIndicatorPin, "alpha",
				0.0f, 1.0f);
		mShowIndicatorPinAnim.setDuration(60);
		mShowIndicatorPinAnim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				mIndicatorPin.setVisibility(View.VISIBLE);
			}
		});

		mHideIndicatorPinAnim = ObjectAnimator.ofFloat(mIndicatorPin, "alpha",
				1.0f, 0.0f);
		mHideIndicatorPinAnim.setDuration(90);
		mHideIndicatorPinAnim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				mIndicatorPin.setVisibility(View.INVISIBLE);
			}
		});

		// Both values are placeholders; updateIndicatorPin sets the real start and end before each
		// run.
		mMoveIndicatorPinAnim = ObjectAnimator.ofFloat(mIndicatorPin,
				"translationY", 0.0f, 0.0f);
		mMoveIndicatorPinAnim.setDuration(180);
	}

	private void showIndicatorPin() {
		// 初次显示索引指示器时将其向左平移自身宽度
		if (mShowIndicatorPinFirstTime) {
			mShowIndicatorPinFirstTime = false;
			int selfWidth = getMeasuredWidth();
			mIndicatorPin.setTranslationX(-selfWidth);
		}
		// 结束正在进行的隐藏动画
		if (mHideIndicatorPinAnim.isStarted()) {
			mHideIndicatorPinAnim.cancel();
		}
		// 直接启动显示动画
		if (!mShowIndicatorPinAnim.isStarted()) {
			// Starting from the current alpha lets an interrupted fade reverse smoothly: if a hide
			// stopped at 0.5, the show runs from 0.5 to 1.
			float currentAlpha = mIndicatorPin.getAlpha();
			mShowIndicatorPinAnim.setFloatValues(currentAlpha, 1.0f);
			mShowIndicatorPinAnim.start();
		}
	}

	private void hideIndicatorPin() {
		// 直接结束正在进行的显示动画
		if (mShowIndicatorPinAnim.isStarted()) {
			mShowIndicatorPinAnim.cancel();
		}
		// 启动隐藏动画
		float currentAlpha = mIndicatorPin.getAlpha();
		mHideIndicatorPinAnim.setFloatValues(currentAlpha, 0.0f);
		mHideIndicatorPinAnim.start();
	}

	private void updateIndexAtY(float y) {
		TextView newHighlightedView = findAlphabetViewAtY(y);
		if (newHighlightedView != null) {
			char index = newHighlightedView.getText().charAt(0);
			// Letters with no data are skipped: no highlight, no pin move, no callback.
			if (mValidIndexesMap.get(index)) {
				highlightIndexView(newHighlightedView);
				updateIndicatorPin(y, index);
				if (mListener != null) {
					mListener.onIndexChanged(index);
				}
			}
		}
	}

	/**
	 * y is in this view's coordinates, like the children's top and bottom. Each row covers top
	 * inclusive to bottom exclusive, so a y on a shared edge belongs to the lower row.
	 */
	private TextView findAlphabetViewAtY(float y) {
		TextView target = null;
		for (int i = 0; i < 26; ++i) {
			TextView item = (TextView) getChildAt(i);
			if (item != null && item.getTop() <= y && item.getBottom() > y) {
				target = item;
				break;
			}
		}
		return target;
	}

	private void highlightIndexView(TextView newHighlightedView) {
		// 恢复上一个索引的颜色
		if (mHighlightedView != null) {
			// Restores the previous letter to black or gray according to whether it has data.
			mHighlightedView.setTextColor(mValidIndexesMap.get(mHighlightedView.getText().charAt(0))
					? Color.BLACK : Color.GRAY);
		}
		mHighlightedView = newHighlightedView;
		mHighlightedView.setTextColor(Color.RED);
	}

	private void updateIndicatorPin(float y, char indexCharacter) {
		mIndicatorPinTextView.setText(Character.toString(indexCharacter));
		showIndicatorPin();

		// 雷同于动画一创建就结束
		// 仅为可以快速得到即将设置的新值才这么操作的
		if (mMoveIndicatorPinAnim.isStarted()) {
			mMoveIndicatorPinAnim.end();
		}
		// Converts the touch y into parent coordinates through the rect's bottom edge, centers the
		// pin on it, then clamps it inside the strip's top and bottom. Example: y in the parent is
		// 100 and the pin is 60 tall, so targetY is 70; with the strip's top at 80, it is raised
		// to 80.
		float currentY = mIndicatorPin.getY();
		mTempTransformRect.bottom = (int) y;
		((ViewGroup) getParent())
				.offsetDescendantRectToMyCoords(this, mTempTransformRect);
		float yInParentCoordSystem = mTempTransformRect.bottom;
		int pinHeight = mIndicatorPin.getMeasuredHeight();
		float targetY = yInParentCoordSystem - pinHeight / 2;
		if (targetY < getTop()) {
			targetY = getTop();
		}
		if (targetY + pinHeight > getBottom()) {
			targetY = getBottom() - pinHeight;
		}
		mMoveIndicatorPinAnim.setFloatValues(currentY, targetY);
		mMoveIndicatorPinAnim.start();
	}

}
