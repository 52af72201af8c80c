/*
 * Runs an animated introduction of four pages, keeping a frame animator, a ViewPager and four
 * title icons in step, then leads on to the next screen. onCreate must call initViews, then
 * initPages, then initTitles, because each one uses fields that the previous one fills. Reaching a
 * page's trigger frame turns the pager. Turning the pager, by swiping or by tapping a title or the
 * last/next icons, moves the animator to that page's start frame. The second-to-last frame swaps
 * the pager for a text summary. Skip, back and end either leave the screen or restart the
 * animation.
 */
package com.TelbeVel.SecurityActivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.TelbeVel.SecurityActivity.model.AppGlobals;
import com.TelbeVel.SecurityActivity.model.EventLogger;
import com.TelbeVel.SecurityActivity.model.FrameAnimator;
import com.TelbeVel.SecurityActivity.model.LocaleContextWrapper;
import com.TelbeVel.SecurityActivity.core.PrefsHelper;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Registered both as the pager's page-change listener and as the click listener of the four title
 * icons, which is why the overrides below serve those two sources.
 */
public class AboutActivity extends Activity implements ViewPager.OnPageChangeListener, View.OnClickListener
{
	// 动画各帧时间
	private static final int[] frameDurations = new int[] {
		10,
		1300, 800, 800, 800, 800,
		800, 500, 500,
		1300, 800, 800, 800,
		500, 500, 800,
		1300, 800, 800, 800, 800, 800, 800, 800, 800, 800, 800, 800, 800, 800, 800, 800,
		800, 800, 800, 800, 800,
		1800,
		100, 100
		};

	/**
	 * Page i turns when the animator reaches frame pageFrameStarts[i] + 1, so frames 1, 10, 17 and
	 * 31 of the 40 entries in frameDurations turn pages 0 to 3. There must be one value per page,
	 * each below the frame count.
	 */
	private static final int[] pageFrameStarts = new int[] { 0, 9, 16, 30 };	// 各标题对应页的开始帧编号 
	/**
	 * True while the user has paused the animation. It starts false because
	 * initViews starts the animator running.
	 */
	boolean paused;

	/**
	 * Holds the four inflated pages. Its size sets the adapter count and the length of titles, so
	 * initPages must fill it before initTitles runs.
	 */
	ArrayList<View> pics = new ArrayList<View>();
	// 内容区显示的页面的序号（0-3）
	int position = 0;
	private Context activityContext;

	private Button skipButton;
	private Button endButton;

	/**
	 * Created and started in initViews. The listeners use it without checks, and they are only
	 * wired up when AppGlobals.initialized is true.
	 */
	FrameAnimator animator;

	ImageView imgPlayPause;
	ImageView imgLast;
	ImageView imgNext;

	/**
	 * The selected icon is the disabled one. selectTitle keeps exactly one disabled, the one at
	 * position.
	 */
	ImageView[] titles;

	// 指示页面内容的全文
	TextView txtTitle;
	LinearLayout linearLayout_context;
	TextView txtContext;
	LinearLayout linearLayout_tips;
	TextView txtTips;

	private ImageView animationImageView;

	LinearLayout linearLayout_title_image;
	private ViewPager viewPager;

	public AboutActivity() 
	{
		super();
		paused = false;
	}

	@Override
	protected void attachBaseContext(Context newBase)
	{
		SharedPreferences localeSharedPreferences = newBase.getSharedPreferences("language_choice", Context.MODE_PRIVATE);
		int currentLocalePos = localeSharedPreferences.getInt("id", 0);
		// The saved language index defaults to 0 and must be a valid index into
		// AppGlobals.supportedLocales. Wrapping the context here makes every string and layout in
		// this screen load in that locale.
		super.attachBaseContext(LocaleContextWrapper.wrap(newBase, AppGlobals.supportedLocales[currentLocalePos]));
	}

	// 监听返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// 如果监听到返回按钮按下，则进行跳转
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// openNextScreen starts another screen and finishes this one, and the default back
			// handling still runs afterwards.
			openNextScreen();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * While paused, this branch resumes the animation and shows the pause icon.
	 */
	View.OnClickListener playPauseListener = new View.OnClickListener()
	{
		public void onClick(View v) 
		{
			if (paused)
			{ animator.resume(); imgPlayPause.setImageResource(R.drawable.pause); }
			else 
			{ animator.pause(); imgPlayPause.setImageResource(R.drawable.play); }

			paused = !paused;
		}
	};

	View.OnClickListener lastListener = new View.OnClickListener()
	{
		public void onClick(View v) 
		{
			// 先停止动画
			if (paused) 
			{
				// Any page jump while paused first resumes playback and restores the pause icon,
				// so the new page is never left frozen.
				animator.resume();
				imgPlayPause.setImageResource(R.drawable.pause);
				paused = !paused;
			}

			if(position == 0)
			{
				// The first page has no previous page, so here Last rewinds the animation to frame
				// 0 instead of changing page.
				animator.setFrameIndex(pageFrameStarts[position]);	// 上一页按钮，跳转到当前页对应的动画开始帧
			}
			else
			{
				goToPage(position - 1);
			}
		}
	};

	View.OnClickListener nextListener = new View.OnClickListener()
	{
		public void onClick(View v) 
		{
			// 先停止动画
			if (paused) 
			{
				animator.resume();
				imgPlayPause.setImageResource(R.drawable.pause);
				paused = !paused;
			}

			// On the last page this asks for page 4, which showPage and selectTitle both ignore,
			// so Next does nothing there.
			goToPage(position + 1);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		activityContext = this;
		Locale locale = activityContext.getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		String country = locale.getCountry();
		setContentView(R.layout.about_layout);

		// Without initialized globals no view is set up. The screen hands over to
		// InitialLogoActivity and closes.
		if (AppGlobals.initialized)
		{
			EventLogger.log("hook", activityContext);
			initViews();
			initPages();
			initTitles();
		}
		else
		{
			Intent intent = new Intent();
			intent.setClass(AboutActivity.this, InitialLogoActivity.class);
			startActivity(intent);
			AboutActivity.this.finish();
		}
	}

	private void initTitles() 
	{
		// The length comes from pics (4), but the four view ids below are assigned by hand, so
		// changing the page count means changing both.
		titles = new ImageView[this.pics.size()];
		titles[0] = this.findViewById(R.id.imageView_title1);	// 未选中时图标
		titles[0].setImageResource(R.drawable.title1);
		titles[0].setOnClickListener(this);
		titles[0].setTag(0);

		titles[1] = this.findViewById(R.id.imageView_title2);
		titles[1].setImageResource(R.drawable.title2);
		titles[1].setOnClickListener(this);
		titles[1].setTag(1);

		titles[2] = this.findViewById(R.id.imageView_title3);
		titles[2].setImageResource(R.drawable.title3);
		titles[2].setOnClickListener(this);
		titles[2].setTag(2);

		titles[3] = this.findViewById(R.id.imageView_title4);
		titles[3].setImageResource(R.drawable.title4);
		titles[3].setOnClickListener(this);
		titles[3].setTag(3);

		position = 0;
		titles[position].setEnabled(false);	// index=0的对象选中
	}

	@Override
	public void onClick(View v)
	{
		// 先停止动画
		if (paused) 
		{
			animator.resume();
			imgPlayPause.setImageResource(R.drawable.pause);
			paused = !paused;
		}

		// The tag is the page index stored in initTitles. Only the title icons use this listener,
		// so the cast always finds an Integer.
		int pos = (Integer)v.getTag();
		goToPage(pos);
	}

	private void showPage(int pos)
	{
		// Out-of-range indexes are ignored, so callers may pass position - 1 or position + 1
		// without checks.
		if (pos >= 0 && pos < pics.size())
		{
			// 进行页面的切换。0-3对应4个界面
			viewPager.setCurrentItem(pos);
		}
	}

	// 切换页面并选中对应的 title 图标
	private void goToPage(int pos)
	{
		// If the pager really changes item, ViewPager calls onPageSelected, which already selects
		// the title and moves the animator. In that case the selectTitle call that follows does
		// nothing. It only matters when the pager already shows pos.
		showPage(pos);
		selectTitle(pos);
	}

	private void initPages() 
	{
		LayoutInflater inflater = getLayoutInflater();
		inflater = LayoutInflater.from(this);
		View view1 = inflater.inflate(R.layout.about_viewpage1, null);
		View view2 = inflater.inflate(R.layout.about_viewpage2, null);
		View view3 = inflater.inflate(R.layout.about_viewpage3, null);
		View view4 = inflater.inflate(R.layout.about_viewpage4, null);
		
		this.pics.add(view1);
		this.pics.add(view2);
		this.pics.add(view3);
		this.pics.add(view4);

		this.viewPager.setAdapter(new PageAdapter());
		this.viewPager.setCurrentItem(0);// 设置当前要显示的view（显示view1）
	}

	/**
	 * Reuses the views built in initPages rather than inflating new ones. Pages are only added to
	 * and removed from the pager, so their contents persist between visits.
	 */
	public class PageAdapter extends PagerAdapter 
	{
		@Override
		public int getCount() 
		{
			// 获取当前页卡的数量
			return AboutActivity.this.pics.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) 
		{
			// 判断当前要显示的view与object是否对应。
			return (view == object);
		}

		// 初始化指定位置的页卡
		@Override
		public Object instantiateItem(View container, int position) 
		{
			// 根据指定位置（position）从集合中获取当前页卡，并添加到父控件中。
			View pageView = AboutActivity.this.pics.get(position);
			// 这个方法是用来放置位图或者叫实例化页面
			((ViewPager) container).addView(pageView, 0);
			// Returning the page view itself is what lets the identity check in isViewFromObject
			// match it.
			return pageView;// 返回当前view,作为instantiate的返回值
		}

		// 销毁指定位置的页卡
		@Override
		public void destroyItem(View container, int position, Object object)
		{
			// 销毁父控件中的当前页卡。（从父控件删除一个view）
			((ViewPager) container).removeView(AboutActivity.this.pics.get(position));
		}
	};

	// ViewPager选中的页发生变化时会调用此接口
	@Override
	public void onPageSelected(int position) 
	{
		// This parameter hides the position field. selectTitle compares it with the field to move
		// the highlight.
		selectTitle(position);	// 设置 title 图标的状态

		// Undoes the end screen that frame 38 shows, bringing back the controls, the animation and
		// the pager.
		skipButton.setText(getString(R.string.aboutbtnskip1));
		endButton.setVisibility(View.INVISIBLE);
		imgPlayPause.setVisibility(View.VISIBLE);
		imgLast.setVisibility(View.VISIBLE);
		imgNext.setVisibility(View.VISIBLE);
		linearLayout_title_image.setVisibility(View.VISIBLE);
		animationImageView.setVisibility(View.VISIBLE);
		viewPager.setVisibility(View.VISIBLE);
		txtTitle.setVisibility(View.GONE);
		linearLayout_context.setVisibility(View.GONE);
		linearLayout_tips.setVisibility(View.GONE);
        // Moves the animator to the page's start frame. One frame later onFrameChanged calls
        // goToPage for the page already shown, so no further page change follows. Example: swiping
        // to page 2 jumps to frame 16, and frame 17 calls goToPage(2), which leaves the pager
        // where it is.
        animator.setFrameIndex(pageFrameStarts[position]);
	}

	@Override
	public void onPageScrollStateChanged(int state) 
	{
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) 
	{
	}

	private void selectTitle(int newPos)
	{
		// Rejects indexes outside 0..3, and also a repeat of the current page, so the icon states
		// are never flipped twice.
		if (newPos < 0 || newPos > this.pics.size() - 1)
			return;
		else if(this.position == newPos)
			return;
		else
		{
			// The new icon is disabled before the old one is enabled, and only then is position
			// updated. The old index is still needed at that step.
			titles[newPos].setEnabled(false);
			titles[this.position].setEnabled(true);
			this.position = newPos;
		}
	}

	private void initViews() 
	{
		linearLayout_title_image = findViewById(R.id.about_title_ll);
		linearLayout_title_image.setVisibility(View.VISIBLE);

		txtTitle = findViewById(R.id.textView_title);
		txtTitle.setVisibility(View.GONE);

		txtContext = findViewById(R.id.textView_context);
		txtTips = findViewById(R.id.textView_tips);

		linearLayout_context = findViewById(R.id.linearLayout_context);
		linearLayout_context.setVisibility(View.GONE);
		linearLayout_tips = findViewById(R.id.linearLayout_tips);
		linearLayout_tips.setVisibility(View.GONE);

		viewPager = findViewById(R.id.viewPager);

		// 跳过页面
		skipButton = findViewById(R.id.button_skip);
		skipButton.setOnClickListener(skipListener);

		// 换页按钮们
		endButton = findViewById(R.id.button_end);
		endButton.setOnClickListener(endListener);
		endButton.setVisibility(View.INVISIBLE);

		imgPlayPause = findViewById(R.id.about_play_pause);
		imgPlayPause.setOnClickListener(playPauseListener);

		imgLast = findViewById(R.id.about_last);
		imgLast.setOnClickListener(lastListener);

		imgNext = findViewById(R.id.about_next);
		imgNext.setOnClickListener(nextListener);

		imgPlayPause.setVisibility(View.VISIBLE);
		imgLast.setVisibility(View.VISIBLE);
		imgNext.setVisibility(View.VISIBLE);

		viewPager.setOnPageChangeListener(this);
		viewPager.setVisibility(View.VISIBLE);   
		animationImageView = findViewById(R.id.imageView_animal);
		animationImageView.setVisibility(View.VISIBLE);

		animator = new FrameAnimator(this, animationImageView, R.array.image_resources, frameDurations);
		animator.start();
		animator.setListener(new FrameAnimator.FrameListener() 
		{
			@Override
			public void onFrameChanged(int frameIdx) 
			{
				// Compares the frame just shown with each page's trigger frame (start + 1), so
				// normal playback walks through the four pages in order.
				if (frameIdx == pageFrameStarts[0] + 1)
					goToPage(0);
				else if (frameIdx == pageFrameStarts[1] + 1)
					goToPage(1);
				else if (frameIdx == pageFrameStarts[2] + 1)
					goToPage(2);
				else if (frameIdx == pageFrameStarts[3] + 1)
					goToPage(3);
				else if(frameIdx == frameDurations.length - 2)
					{
						skipButton.setText(getString(R.string.aboutbtnskip2));
						endButton.setVisibility(View.VISIBLE);
						imgPlayPause.setVisibility(View.INVISIBLE);
						imgLast.setVisibility(View.INVISIBLE);
						imgNext.setVisibility(View.INVISIBLE);
						linearLayout_title_image.setVisibility(View.GONE);
						animationImageView.setVisibility(View.GONE);
						viewPager.setVisibility(View.GONE);
						txtTitle.setVisibility(View.VISIBLE);
						linearLayout_context.setVisibility(View.VISIBLE);
						linearLayout_tips.setVisibility(View.VISIBLE);
					}
			}

			@Override
			public void onFinished() {}
		});

		DisplayMetrics displayMetrics = activityContext.getResources().getDisplayMetrics();
		float density = displayMetrics.density;
		float scaledDensity = displayMetrics.scaledDensity;
		// setTextSize takes sp, so dividing by scaledDensity and multiplying by density gives 19
		// dp whatever the user's font scale. Example: density 2 and scaledDensity 2.4 give 15.83
		// sp, which is 38 px, the same as 19 dp.
		txtContext.setTextSize(19 / scaledDensity * density);
		txtTips.setTextSize(18 / scaledDensity * density);
	}

	private View.OnClickListener skipListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v)
		{
			openNextScreen();
		}
	};

	private View.OnClickListener endListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			// Stopping and starting again restarts the animation from its first frame. reset then
			// brings the pager back to page 0.
			animator.stop();	// 界面重新跳到初始界面
			animator.start();
			reset();
		}
	};

	private void reset()
	{
		// Leaving the last page makes the pager call onPageSelected, which restores the normal
		// layout hidden by the end screen.
		showPage(0);	// 显示第一页
		selectTitle(0);	// 选中第一个Title 图标
	}

	private void openNextScreen() 
	{
		Log.e("AppSettings", PrefsHelper.ApiKeys.getGuideFlag());
		// The guide flag is "Y" once this branch has run. The first exit therefore goes to
		// TouchActivity and records the guide version, and later exits go to SettingActivity.
		if(!PrefsHelper.ApiKeys.getGuideFlag().equals("Y"))
		{
			PrefsHelper.ApiKeys.setGuideFlag("Y");
			PrefsHelper.ApiKeys.setValue("newguideversion", InitialLogoActivity.APP_VERSION);

			Intent intent = new Intent();
			intent.setClass(AboutActivity.this, TouchActivity.class);
			startActivity(intent);
		}
		else
		{
			Intent intent = new Intent();
			intent.setClass(AboutActivity.this, SettingActivity.class);
			startActivity(intent);
		}
		// Both branches close this screen, so it is not left on the back stack.
		AboutActivity.this.finish();
	}
}
