/*
 * Centered popup that shows the usage and privacy notice with two tappable document titles and
 * cancel and agree buttons. The listener given at construction receives every outcome. A tap on
 * either title calls showUserAgreement or showPrivacy, and agree calls onAgree after the popup
 * closes, while cancel only closes it. The popup keeps no state of its own besides that listener.
 */
package cn.renvotra.app.call.ui.login;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import cn.renvotra.app.call.R;

import com.lxj.xpopup.core.CenterPopupView;

public class AgreementPopup extends CenterPopupView {

    private AgreementListener listener;

    public AgreementPopup(Context context, AgreementListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate() {
        super.onCreate();

        TextView textView = findViewById(R.id.textView1);

        SpannableString spannableString = new SpannableString("欢迎使用小Q云联！在您使用时，需要连接数据网络或者WLAN网络，产生的流量费用请咨询当地运营商。非常重视您的隐私保护和个人信息保护。在您使用小Q云联的服务前，请认真阅读《用户服务协议》和《隐私政策》，您同意接受全部条款后再开始使用我们的服务。");

        // Drawn in the link blue without underline; a tap asks the listener to open the user
        // agreement.
        ClickableSpan userAgreementSpan = new ClickableSpan() {

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#1965db"));
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View widget) {
                listener.showUserAgreement();
            }
        };

        // Same look as the first span; a tap asks the listener to open the privacy policy.
        ClickableSpan privacySpan = new ClickableSpan() {

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#1965db"));
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View widget) {
                listener.showPrivacy();
            }
        };

        // Character ranges of the two agreement titles in the text above
        spannableString.setSpan(userAgreementSpan, 84, 92, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(privacySpan, 93, 99, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Keeps the view from painting a highlight behind a span while it is pressed.
        textView.setHighlightColor(Color.TRANSPARENT);

        // Appended, so any text the layout already puts in this view stays in front of the notice.
        textView.append(spannableString);

        // Without this movement method the ClickableSpans would be drawn but would never receive
        // taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        findViewById(R.id.btn_save).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onAgree();
            }
        });
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.dialog_agreement;
    }
}
