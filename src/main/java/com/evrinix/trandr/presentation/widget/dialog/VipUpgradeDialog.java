/*
 * Shows a centered subscription-upgrade dialog with an auto-advancing six-page intro carousel,
 * three selectable plan tiles, and a billing note with two tappable links. The static create
 * method builds it through the private builder, whose create runs init once. init looks up the
 * views, styles the tiles, attaches the note, then fills in store prices. The fields selectedSku
 * and selectedSkuReq are set together in onClick and read by renderPrices for styling and by
 * doSubscribe for the purchase. show defers resetBottomTipHeight until measured sizes exist.
 */
package com.evrinix.trandr.presentation.widget.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.SkuDetails;
import com.evrinix.trandr.R;
import com.evrinix.trandr.EvriNix;
import com.evrinix.trandr.presentation.activity.RawHtmlActivity;
import com.evrinix.trandr.presentation.activity.base.BaseActivity;
import com.evrinix.trandr.presentation.widget.CircleIndicator;
import com.evrinix.trandr.presentation.widget.SimpleViewPager;
import com.evrinix.trandr.presentation.widget.dialog.plus.DialogPlus;
import com.evrinix.trandr.presentation.widget.dialog.plus.OnClickListener;
import com.evrinix.trandr.presentation.widget.dialog.plus.ViewHolder;
import com.evrinix.trandr.tool.CommonUtil;

import java.util.ArrayList;
import java.util.List;

public class VipUpgradeDialog extends DialogPlus implements OnClickListener {
	private BaseActivity mContext;
	private static final long SCROLL_DELAY = 5000;

	public VipUpgradeDialog(Builder builder) {
		super(builder);
		// The builder's context is cast to BaseActivity, so any other Context fails here; create
		// only accepts a BaseActivity.
		this.mContext = (BaseActivity) builder.getContext();
	}

	/**
	 * The view lookups must come before renderPrices, which dereferences every tile field without
	 * null checks.
	 */
	private void init(){
		initIntroPager();
		oneMonthNum = findViewById(R.id.vip_price_1_mo_num);
		oneMonthText = findViewById(R.id.vip_price_1_mo_text);
		oneMonthPrice = findViewById(R.id.vip_price_1_mo_price);
		threeMonthNum = findViewById(R.id.vip_price_3_mo_num);
		threeMonthText = findViewById(R.id.vip_price_3_mo_text);
		threeMonthPrice = findViewById(R.id.vip_price_3_mo_price);
		sixMonthNum = findViewById(R.id.vip_price_6_mo_num);
		sixMonthText = findViewById(R.id.vip_price_6_mo_text);
		sixMonthPrice = findViewById(R.id.vip_price_6_mo_price);
		oneMonthFrame = findViewById(R.id.vip_price_1_mo_fr);
		threeMonthFrame = findViewById(R.id.vip_price_3_mo_fr);
		sixMonthFrame = findViewById(R.id.vip_price_6_mo_fr);
		saveForThreeMonth = findViewById(R.id.dialog_vip_save_3);
		saveForSixMonth = findViewById(R.id.dialog_vip_save_6);
		renderPrices();
		renderBottomTip();
		loadInventory();
	}

	/**
	 * Prices come from the billing helper's cached SKU details. If that list is empty, or a SKU is
	 * unknown, the tile keeps the price text set by the layout.
	 */
	private void loadInventory(){
		List<SkuDetails> skuDetails = EvriNix.getBillingHelper().getSkuDetails();
		if(!CommonUtil.empty(skuDetails)){
			for (SkuDetails skuDetail : skuDetails) {
				String sku = skuDetail.getSku();
				switch (sku){
					case "transdr_vip_1":{
						oneMonthPrice.setText(skuDetail.getPrice());
						break;
					}
					case "transdr_vip_3_new":{
						threeMonthPrice.setText(skuDetail.getPrice());
						break;
					}
					case "transdr_vip_6_new":{
						sixMonthPrice.setText(skuDetail.getPrice());
						break;
					}
				}
			}
		}
	}

	/**
	 * The dialog is dismissed before the purchase flow starts. Without a tap on a tile,
	 * selectedSku is still the three-month default, so that plan is bought.
	 */
	private void doSubscribe(){
		dismiss();
		EvriNix.getBillingHelper().subscribe(mContext, selectedSku);
	}

	/**
	 * The title and message are chosen by success: on success a fixed string, otherwise the
	 * caller's msg. OK dismisses this dialog and cancel does nothing further.
	 */
	private void showResultDialog(boolean success, String msg){
		DialogFactory.showAlertDialog(mContext, mContext.getResources().getString(success ? R.string.done : R.string.error),
				(success ? mContext.getResources().getString(R.string.vip_upgrade_success) : msg),
				R.string.ok, (dialog, which) -> dismiss(), R.string.cancel, null, true);
	}

	/**
	 * Holds the current carousel page and is shared by onPageSelected and the delayed advance
	 * task.
	 */
	int curGuideIndex = 0;
	/**
	 * Owns the carousel pages. They are inflated with no parent, and the adapter adds or removes
	 * them from the pager container as needed.
	 */
	List<View> mViews = new ArrayList<>();
	private View oneMonthFrame;
	private TextView oneMonthNum;
	private TextView oneMonthText;
	private TextView oneMonthPrice;
	private View threeMonthFrame;
	private TextView threeMonthNum;
	private TextView threeMonthText;
	private TextView threeMonthPrice;
	private View sixMonthFrame;
	private TextView sixMonthNum;
	private TextView sixMonthText;
	private TextView sixMonthPrice;

	private void initIntroPager(){
		SimpleViewPager pager = findViewById(R.id.dialog_vip_intro_pager);
		pager.setViewPagerScrollerDuration(300);
		// A limit of 5 on each side keeps all six pages attached, so pages are rarely torn down
		// and re-added.
		pager.setOffscreenPageLimit(5);
		@SuppressWarnings("rawtypes")
		PagerAdapter introAdapter = new PagerAdapter(){

			@Override
			public int getCount() {
				return mViews.size();
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View view = mViews.get(position);
				container.addView(view);
				return view;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// A view can have only one parent, so it must be removed here before a later
				// instantiateItem adds it again.
				container.removeView(mViews.get(position));
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the page view itself as its key, so identity comparison
				// is enough.
				return view == object;
			}
		};
		LayoutInflater inflater = LayoutInflater.from(mContext);
		mViews.add(inflater.inflate(R.layout.layout_vip_tip_1, null));
		mViews.add(inflater.inflate(R.layout.layout_vip_tip_2, null));
		mViews.add(inflater.inflate(R.layout.layout_vip_tip_3, null));
		mViews.add(inflater.inflate(R.layout.layout_vip_tip_4, null));
		mViews.add(inflater.inflate(R.layout.layout_vip_tip_5, null));
		mViews.add(inflater.inflate(R.layout.layout_vip_tip_6, null));
		pager.setAdapter(introAdapter);
		CircleIndicator indicator = findViewById(R.id.dialog_vip_intro_indicator);
		@SuppressWarnings("rawtypes")
		ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener(){
			// Holds only the most recently posted advance, so a drag can cancel it.
			private Runnable turnAroundTask;
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				curGuideIndex = position;
				// The advance wraps with modulo: on the last page, index 5, it computes (5 + 1) %
				// 6 = 0 and returns to the first page. setCurrentItem fires onPageSelected again,
				// which posts the next advance and keeps the cycle going.
				turnAroundTask = () -> {
					curGuideIndex = (curGuideIndex + 1) % mViews.size();
					pager.setCurrentItem(curGuideIndex, true);
				};
				pager.postDelayed(turnAroundTask, SCROLL_DELAY);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// A drag cancels the pending advance, so a user swipe is not followed by a sudden
				// jump. A drag that settles back on the same page selects none, so the advance is
				// posted again when the pager comes to rest.
				if (state == ViewPager.SCROLL_STATE_DRAGGING){
					if (turnAroundTask != null){
						pager.removeCallbacks(turnAroundTask);
						turnAroundTask = null;
					}
				} else if (state == ViewPager.SCROLL_STATE_IDLE && turnAroundTask == null){
					onPageSelected(curGuideIndex);
				}
			}
		};
		indicator.setOnPageChangeListener(pageChangeListener);
		indicator.setViewPager(pager);
	}

	/**
	 * The three-month plan is preselected. The SKU string and the request number must always
	 * change as a pair, as onClick does.
	 */
	private String selectedSku = "transdr_vip_3_new";
	private int selectedSkuReq = 8002;
	private View saveForThreeMonth;
	private View saveForSixMonth;
	/**
	 * Exactly one tile is highlighted: bordered, with bold text, a price size of 20 instead of 18,
	 * and a highlight color. The save badge shows only for the three- and six-month plans; the
	 * one-month plan has none.
	 */
	private void renderPrices(){
		oneMonthFrame.setBackgroundResource(selectedSkuReq == 8003 ? R.drawable.layout_border_vip_cc5 : R.drawable.layout_bg_trans);
		threeMonthFrame.setBackgroundResource(selectedSkuReq == 8002 ? R.drawable.layout_border_vip_cc5 : R.drawable.layout_bg_trans);
		sixMonthFrame.setBackgroundResource(selectedSkuReq == 8001 ? R.drawable.layout_border_vip_cc5 : R.drawable.layout_bg_trans);
		saveForSixMonth.setVisibility(selectedSkuReq == 8001 ? View.VISIBLE : View.GONE);
		saveForThreeMonth.setVisibility(selectedSkuReq == 8002 ? View.VISIBLE : View.GONE);

		oneMonthNum.setTextColor( mContext.getResources().getColor(selectedSkuReq == 8003 ? R.color.vip_new : R.color.black_333333));
		oneMonthNum.setTypeface(selectedSkuReq == 8003 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		oneMonthText.setTextColor(mContext.getResources().getColor(selectedSkuReq == 8003 ? R.color.vip_new : R.color.black_333333));
		oneMonthPrice.setTextColor(mContext.getResources().getColor(selectedSkuReq == 8003 ? R.color.vip_new : R.color.black_333333));
		oneMonthPrice.setTextSize(selectedSkuReq == 8003 ? 20 : 18);
		oneMonthPrice.setTypeface(selectedSkuReq == 8003 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

		threeMonthNum.setTextColor(mContext.getResources().getColor(selectedSkuReq == 8002 ? R.color.vip_new : R.color.black_333333));
		threeMonthNum.setTypeface(selectedSkuReq == 8002 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		threeMonthText.setTextColor(mContext.getResources().getColor(selectedSkuReq == 8002 ? R.color.vip_new : R.color.black_333333));
		threeMonthPrice.setTextColor(mContext.getResources().getColor(selectedSkuReq == 8002 ? R.color.vip_new : R.color.black_333333));
		threeMonthPrice.setTextSize(selectedSkuReq == 8002 ? 20 : 18);
		threeMonthPrice.setTypeface(selectedSkuReq == 8002 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

		sixMonthNum.setTextColor(mContext.getResources().getColor(selectedSkuReq == 8001 ? R.color.vip_new : R.color.black_333333));
		sixMonthNum.setTypeface(selectedSkuReq == 8001 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		sixMonthText.setTextColor(mContext.getResources().getColor(selectedSkuReq == 8001 ? R.color.vip_new : R.color.black_333333));
		sixMonthPrice.setTextColor(mContext.getResources().getColor(selectedSkuReq == 8001 ? R.color.vip_new : R.color.black_333333));
		sixMonthPrice.setTextSize(selectedSkuReq == 8001 ? 20 : 18);
		sixMonthPrice.setTypeface(selectedSkuReq == 8001 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
	}

	private void renderBottomTip(){
		// The spans use fixed character offsets 34–51 and 56–70 into the billing_tip string. Each
		// translation must keep both links at those positions and be at least 70 characters long,
		// or setSpan throws.
		String tip = mContext.getResources().getString(R.string.billing_tip);
		SpannableStringBuilder tipSpanned = new SpannableStringBuilder(tip);
		ClickableSpan termsSpan = new ClickableSpan() {
			@Override
			public void onClick(@NonNull View view) {
				// Opens the terms page in RawHtmlActivity, passing a title and URL extra.
				Intent intent = new Intent(mContext, RawHtmlActivity.class);
				intent.putExtra("title", mContext.getString(R.string.term_of_use));
				intent.putExtra("url", "http://www.vipapp.example/terms.html");
				mContext.startNextActivity(intent);
			}
		};
		tipSpanned.setSpan(termsSpan, 34, 51, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tipSpanned.setSpan(new UnderlineSpan(), 34, 51, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			tipSpanned.setSpan(new StyleSpan(Typeface.BOLD), 34, 51, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tipSpanned.setSpan(new ForegroundColorSpan(Color.parseColor("#787878")), 34, 51, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ClickableSpan privacySpan = new ClickableSpan() {
			@Override
			public void onClick(@NonNull View view) {
				// Opens the privacy page the same way, with its own title and URL.
				Intent intent = new Intent(mContext, RawHtmlActivity.class);
				intent.putExtra("title", mContext.getString(R.string.privacy_policy));
				intent.putExtra("url", "http://www.vipapp.example/policy.html");
				mContext.startNextActivity(intent);
			}
		};
		tipSpanned.setSpan(privacySpan, 56, 70, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tipSpanned.setSpan(new UnderlineSpan(), 56, 70, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			tipSpanned.setSpan(new StyleSpan(Typeface.BOLD), 56, 70, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tipSpanned.setSpan(new ForegroundColorSpan(Color.parseColor("#787878")), 56, 70, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		TextView billingTip = findViewById(R.id.billing_tip);
		billingTip.setText(tipSpanned);
		// Without LinkMovementMethod, the clickable spans would render but ignore taps.
		billingTip.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Margins are zeroed and the content comes from dialog_vip_upgrade. The cast on the listener
	 * holds because the private builder's create always returns a VipUpgradeDialog.
	 */
	public static DialogPlus create(BaseActivity activity){
		DialogPlus dialog = new VipUpgradeDialogBuilder(activity).setMargins(0,0,0,0)
				.setContentHolder(new ViewHolder(R.layout.dialog_vip_upgrade))
				.setGravity(Gravity.CENTER)
				.setInAnimation(R.anim.common_alpha_in)
				.setOutAnimation(R.anim.common_alpha_out)
				.create();
		dialog.setOnClickListener((OnClickListener) dialog);
		return dialog;
	}

	@Override
	public void show() {
		super.show();
		// Posting the call runs it after the current message, once the dialog has been laid out.
		// Called directly, the heights would still read 0.
		new Handler().post(this::resetBottomTipHeight);
	}

	/**
	 * The bottom scroll area is only ever shrunk, never grown. It is limited to half the gap
	 * between the background and the main content, minus 10dp. Example: with a background of
	 * 1000px, content of 700px and 10dp = 20px, (1000 − 700) / 2 − 20 = 130, so a 200px scroll
	 * area is cut to 130px.
	 */
	private void resetBottomTipHeight() {
		ScrollView scroll = findViewById(R.id.dialog_vip_bottom);
		View dlgBg = findViewById(R.id.dialog_vip_bg);
		View dlgContent = findViewById(R.id.dialog_vip_main);
		int bottomHeight = (dlgBg.getHeight() - dlgContent.getHeight())/2 - CommonUtil.dip2px(mContext, 10);
		if(bottomHeight < scroll.getHeight()){
			ViewGroup.LayoutParams layoutParams = scroll.getLayoutParams();
			layoutParams.height = bottomHeight;
			scroll.setLayoutParams(layoutParams);
		}
	}

	@Override
	public void onClick(DialogPlus dialog, View view) {
		// Ids not listed here fall through and do nothing.
		switch (view.getId()){
			case R.id.dialog_vip_close:{
				dismiss();
				break;
			}
			// A plan's frame and its three inner views all map to the same selection, so a tap
			// anywhere on a tile selects it.
			case R.id.vip_price_1_mo_fr:
			case R.id.vip_price_1_mo_num:
			case R.id.vip_price_1_mo_text:
			case R.id.vip_price_1_mo_price:{
				selectedSku = "transdr_vip_1";
				selectedSkuReq = 8003;
				renderPrices();
				break;
			}
			case R.id.vip_price_3_mo_fr:
			case R.id.vip_price_3_mo_num:
			case R.id.vip_price_3_mo_text:
			case R.id.vip_price_3_mo_price:{
				selectedSku = "transdr_vip_3_new";
				selectedSkuReq = 8002;
				renderPrices();
				break;
			}
			case R.id.vip_price_6_mo_fr:
			case R.id.vip_price_6_mo_num:
			case R.id.vip_price_6_mo_text:
			case R.id.vip_price_6_mo_price:{
				selectedSku = "transdr_vip_6_new";
				selectedSkuReq = 8001;
				renderPrices();
				break;
			}
			case R.id.dialog_vip_submit:{
				doSubscribe();
				break;
			}
		}
	}

	/**
	 * This subclass exists so that create returns a VipUpgradeDialog and runs init on it right
	 * after construction.
	 */
	private static class VipUpgradeDialogBuilder extends Builder {
		public int type;

		public VipUpgradeDialogBuilder(Context context) {
			super(context);
		}

		@Override
		public DialogPlus create() {
			VipUpgradeDialog dialog = new VipUpgradeDialog(this);
			dialog.init();
			return dialog;
		}
	}
}
