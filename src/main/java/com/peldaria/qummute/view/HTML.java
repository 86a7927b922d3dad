package com.peldaria.qummute.view;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Cobranding;
import com.peldaria.qummute.model.HelpTopic;
import com.peldaria.qummute.model.LegalDocument;
import com.peldaria.qummute.model.Reward;

import java.text.DateFormat;

/**
 * Builds the HTML pages that web views show (legal documents, help topics, cobrand pages, mobile coupons)
 * in the app's text and link colours, and turns HTML into plain text.
 */
public class HTML {

    private static HTML sHTML;

    private final Context mContext;

    public static HTML get(Context context) {
        if (sHTML == null) {
            sHTML = new HTML(context);
        }

        return sHTML;
    }

    private HTML(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * The text without its tags and with its entities decoded: "Turn <b>left</b> &amp; go"
     * gives "Turn left & go". A null string gives "".
     */
    public static String removeHTMLFromString(String string) {
        if (string == null)
            return "";
        return Html.fromHtml(string, Html.FROM_HTML_MODE_LEGACY).toString();
    }

    /**
     * The HTML as styled text whose links are URL spans; the result can be changed in place.
     */
    public static Spanned decodeHTMLFromString(String string) {
        return Html.fromHtml(string != null ? string : "", Html.FROM_HTML_MODE_LEGACY);
    }

    /**
     * "https://www.example.com/a" becomes "www.example.com/a".
     */
    public String removeURLProtocolFromString(String url) {
        if (url == null)
            return null;
        return url.replaceFirst("(?i)^[a-z][a-z0-9+.-]*://", "");
    }

    public String wrapLegalDocument(LegalDocument legalDocument) {
        return page(legalDocument.getTitle(), "<h2>" + TextUtils.htmlEncode(legalDocument.getTitle()) + "</h2>" + legalDocument.getText());
    }

    public String wrapHelpTopic(HelpTopic helpTopic) {
        return page(helpTopic.getTitle(), "<h2>" + TextUtils.htmlEncode(helpTopic.getTitle()) + "</h2>" + helpTopic.getText());
    }

    public String wrapCobranding(int cobrandId) {
        return page(Cobranding.get().nameForCobrand(cobrandId), Cobranding.get().htmlForCobrand(cobrandId));
    }

    /**
     * The coupon a member shows at the provider: logo, reward, details, terms and expiry date.
     */
    public String wrapMobileCoupon(Reward reward) {
        StringBuilder body = new StringBuilder("<div style=\"text-align:center\">");
        if (reward.getProvider() != null && !TextUtils.isEmpty(reward.getProvider().getLogoCoupon()))
            body.append("<img style=\"max-width:60%\" src=\"").append(TextUtils.htmlEncode(reward.getProvider().getLogoCoupon())).append("\"/>");
        body.append("<h2>").append(TextUtils.htmlEncode(String.valueOf(reward.getName()))).append("</h2>");
        if (!TextUtils.isEmpty(reward.getDetails()))
            body.append("<p>").append(reward.getDetails()).append("</p>");
        if (!TextUtils.isEmpty(reward.getTerms()))
            body.append("<p><small>").append(reward.getTerms()).append("</small></p>");
        if (reward.getExpireDate() != null)
            body.append("<p>").append(TextUtils.htmlEncode(mContext.getString(R.string.coupon_expires,
                    DateFormat.getDateInstance(DateFormat.MEDIUM).format(reward.getExpireDate())))).append("</p>");
        body.append("</div>");
        return page(reward.getName(), body.toString());
    }

    private String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + TextUtils.htmlEncode(title != null ? title : "") + "</title>"
                + "<style>body{font-family:sans-serif;margin:16px;color:" + cssColor(R.color.textColorPrimary)
                + ";background:" + cssColor(R.color.colorBackground) + "}a{color:" + cssColor(R.color.textLink) + "}</style>"
                + "</head><body>" + (body != null ? body : "") + "</body></html>";
    }

    private String cssColor(int colorResource) {
        return String.format("#%06X", ContextCompat.getColor(mContext, colorResource) & 0xFFFFFF);
    }
}
