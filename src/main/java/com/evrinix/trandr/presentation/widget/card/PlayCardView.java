/*
 * A rounded card that shows one People profile: an avatar, a "nickname, age" line, a location, VIP
 * and verified badges, and a distance. It also holds like and pass icons, whose alpha
 * CardQueueView drives during a drag. setContent must run before setTopCard or setNickMaxWidth,
 * because both read the profile and views it stores. setWidth, setHeight and setLayoutParams keep
 * the avatar image 55 dp shorter than the card.
 */
package com.evrinix.trandr.presentation.widget.card;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.scwang.smartrefresh.layout.util.SmartUtil;
import com.evrinix.trandr.R;
import com.evrinix.trandr.model.People;
import com.evrinix.trandr.presentation.photo.ImageLoaderHelper;
import com.evrinix.trandr.presentation.photo.PhotoUtils;
import com.evrinix.trandr.tool.CommonUtil;
import com.evrinix.trandr.tool.ProfileHelper;
import com.evrinix.trandr.tool.UiViewHelper;

public class PlayCardView extends CardView {

    private ImageView imageView;
    private ImageView likeIcon;
    private ImageView passIcon;
    private TextView nickView;
    private TextView distanceView;
    private People people;

    public PlayCardView(@NonNull Context context) {
        super(context);
        initView(context);
    }

    public PlayCardView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PlayCardView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Inflates the card layout into itself and gives it 10 dp corners.
     */
    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_single_card, this, true);
        setRadius(CommonUtil.dip2px(context, 10));
        // setElevation exists only from Lollipop onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setElevation(0);
        }

        imageView = findViewById(R.id.card_image);
        likeIcon = findViewById(R.id.card_like_icon);
        passIcon = findViewById(R.id.card_pass_icon);
    }

    /**
     * Calling it again replaces the stored profile and rebinds every field.
     */
    public void setContent(People people) {
        this.people = people;

        this.nickView = findViewById(R.id.card_nickname);
        this.nickView.setText(this.getNameAndAge(people.getNickname(), people.getAge()));
        // VIP members get the vip_f colour; everyone else gets dark grey.
        this.nickView.setTextColor(getResources().getColor(people.isVip() ? R.color.vip_f : R.color.black_333333));

        TextView locationTextView = findViewById(R.id.card_location);
        String locationResult = ProfileHelper.getLocationDescription(people);
        locationTextView.setText(locationResult);

        // With no head image, no load is started here.
        if (!CommonUtil.empty(people.getHeadImage())) {
            String imageUrl = PhotoUtils.getImageUrl(people.getHeadImage(), PhotoUtils.AVATAR, people.getId(), true);
            ImageLoaderHelper.showRoundCornerImage(getContext(),
                    imageUrl,
                    imageView, CommonUtil.dip2px(getContext(), 10),
                    R.drawable.empty_image, false);
        }

        findViewById(R.id.card_vip_logo).setVisibility(people.isVip() ? View.VISIBLE : View.GONE);
        findViewById(R.id.card_verify_logo).setVisibility(people.isVerified() ? View.VISIBLE : View.GONE);

        distanceView = findViewById(R.id.card_distance);
        // The distance is shown only when it is strictly between 0 and 200. A distance of 0 or 250
        // leaves the text empty and the icon gone.
        String distanceStr = people.getDistance() > 0 && people.getDistance() < 200
        ? CommonUtil.getDistanceInt(people.getDistance()) : "";
        distanceView.setText(distanceStr);
        // distance icon
        findViewById(R.id.card_distance_icon).setVisibility((people.getDistance() > 0) && (people.getDistance() < 200) ? View.VISIBLE : View.GONE);
    }

    /**
     * Must run after layout, since it reads measured widths. Example: a non-VIP, verified user
     * with a 60 px distance view on a 1080 px screen at a density of 3 gets 1080 - dp2px(76 + 38 +
     * 21) - 60 = 1080 - 405 - 60 = 615.
     */
    public void setNickMaxWidth() {
        int nickWidth = nickView.getMeasuredWidth();
        int distanceWidth = distanceView.getMeasuredWidth();
        int maxWidth = UiViewHelper.getScreenWidth(getContext())
                - SmartUtil.dp2px(
                76 +
                        (people.isVip() ? 36 : 0) +
                        (people.isVerified() ? 38 : 0) +
                        (distanceWidth > 0 ? 21 : 0))
                - distanceWidth;

        Log.i("Card", "name(" + people.getNickname() + ") width: " + nickWidth + " maxWidth: " + maxWidth);

        // The width can only be narrowed here, never widened back.
        if (nickWidth > maxWidth) {
            ViewGroup.LayoutParams layoutParams = nickView.getLayoutParams();
            layoutParams.width = maxWidth;
            nickView.setLayoutParams(layoutParams);
        }
    }

    public void setTopCard(boolean isTop) {
        // Cards below the top load a blurred avatar with an empty-image placeholder. The top card
        // loads it clear with no placeholder.
        if (!isTop) {
            ImageLoaderHelper.showBlurRoundCornerImage(getContext(),
                    PhotoUtils.getImageUrl(people.getHeadImage(), PhotoUtils.AVATAR, people.getId()),
                    imageView, CommonUtil.dip2px(getContext(), 10),
                    R.drawable.empty_image, false);
        } else {
            ImageLoaderHelper.showRoundCornerImage(getContext(),
                    PhotoUtils.getImageUrl(people.getHeadImage(), PhotoUtils.AVATAR, people.getId()),
                    imageView, CommonUtil.dip2px(getContext(), 10), 0, false);
        }
    }

    /**
     * Sets only the icon for the current direction. The other icon keeps its last alpha until the
     * rebound fades both.
     */
    public void updateMatchActionIcon(boolean like, float alpha) {
        if (like) {
            likeIcon.setAlpha(alpha);
        } else {
            passIcon.setAlpha(alpha);
        }
    }

    public ImageView getLikeIcon() {
        return likeIcon;
    }

    public ImageView getPassIcon() {
        return passIcon;
    }

    public People getContent() {
        return people;
    }

    /**
     * The target of the "width" property animation in CardQueueView.
     */
    public void setWidth(int width) {
        getLayoutParams().width = width;
        requestLayout();
    }

    /**
     * The image follows 55 dp less. At 1896 px and a density of 3, the image becomes 1896 - 165 =
     * 1731.
     */
    public void setHeight(int height) {
        getLayoutParams().height = height;
        if (imageView != null && imageView.getLayoutParams() != null) {
            imageView.getLayoutParams().height = height - CommonUtil.dip2px(getContext(), 55);
        }
        requestLayout();
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        if (imageView != null && imageView.getLayoutParams() != null) {
            imageView.getLayoutParams().height = params.height - CommonUtil.dip2px(getContext(), 55);
            requestLayout();
        }
    }

    /**
     * For example, "Ann" and 25 give "Ann, 25".
     */
    private String getNameAndAge(String nickName, int age) {
        return new StringBuffer().append(nickName).append(", ").append(age).toString();
    }
}
