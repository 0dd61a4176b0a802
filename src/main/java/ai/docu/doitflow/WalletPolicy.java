/*
 * Static helpers for a wallet's payment screens: they format minor-unit amounts and token counts
 * with Simplified Chinese conventions, check checkout URLs against each channel's allowed host,
 * map order status strings to Chinese labels and a pending flag, and name channels. No state is
 * shared, so calls may come in any order. The two-argument checkoutUrl always uses "live" mode, so
 * sandbox hosts pass only through the three-argument form.
 */
package ai.docu.doitflow;

import java.math.BigDecimal;
import java.net.URI;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

final class WalletPolicy {
    private WalletPolicy() {}

    // Formats an amount given in the currency's minor units.
    static String money(long minor, String currency) {
        // Rejects negative amounts, amounts above 10^12 minor units, and codes that are not
        // exactly three uppercase letters; Currency.getInstance can still throw
        // IllegalArgumentException for an unknown code of that shape.
        if (minor < 0 || minor > 1_000_000_000_000L || currency == null || !currency.matches("[A-Z]{3}")) {
            throw new IllegalArgumentException("invalid_money");
        }
        final Currency value = Currency.getInstance(currency);
        final int digits = value.getDefaultFractionDigits();
        // getDefaultFractionDigits returns -1 for pseudo-currencies, which this check rejects.
        if (digits < 0 || digits > 3) throw new IllegalArgumentException("unsupported_money");
        // A new formatter is built on each call because NumberFormat instances are not
        // thread-safe.
        final NumberFormat format = NumberFormat.getCurrencyInstance(Locale.SIMPLIFIED_CHINESE);
        format.setCurrency(value);
        format.setMinimumFractionDigits(digits);
        format.setMaximumFractionDigits(digits);
        // Shifts the decimal point by the fraction digits: 12345 with 2 digits becomes 123.45,
        // while a 0-digit currency keeps 12345.
        return format.format(BigDecimal.valueOf(minor).movePointLeft(digits));
    }

    static String tokens(long value) {
        if (value < 0) throw new IllegalArgumentException("invalid_tokens");
        return NumberFormat.getIntegerInstance(Locale.SIMPLIFIED_CHINESE).format(value);
    }

    static boolean checkoutUrl(String value, String channel) {
        // Any exception from the three-argument form becomes false.
        try { return checkoutUrl(value, channel, "live"); } catch (final Exception ignored) { return false; }
    }

    // Accepts only plain HTTPS checkout URLs on the known host of each payment channel.
    static boolean checkoutUrl(String value, String channel, String mode) {
        if (value == null || value.length() > 4096) return false;
        try {
            final URI uri = new URI(value);
            // Port -1 means none was given, so only an absent port or an explicit 443 passes; URLs
            // with user info are refused.
            if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null || (uri.getPort() != -1 && uri.getPort() != 443)) return false;
            // Lowercasing makes the host comparisons below case-insensitive.
            final String host = uri.getHost().toLowerCase(Locale.ROOT);
            if ("stripe".equals(channel)) return host.equals("checkout.stripe.com") || host.equals("buy.stripe.com");
            if ("wechat_h5".equals(channel)) return host.equals("wx.tenpay.com") && "/cgi-bin/mmpayweb-bin/checkmweb".equals(uri.getPath());
            // The sandbox host is allowed only when mode is "test", and both hosts need the exact
            // path.
            if ("alipay_wap".equals(channel)) return ("openapi.alipay.com".equals(host) || ("test".equals(mode) && "openapi-sandbox.dl.alipaydev.com".equals(host))) && "/gateway.do".equals(uri.getPath());
            return false;
        } catch (final Exception ignored) { return false; }
    }

    static String orderLabel(String status, boolean credited) {
        // Paid and confirmed differ in label only by whether the credit has arrived.
        if ("paid".equals(status) || "confirmed".equals(status)) return credited ? "已到账" : "已支付 · 等待到账确认";
        if ("pending".equals(status) || "created".equals(status) || "checkout_open".equals(status) || "checkout_ready".equals(status)) return "待支付";
        if ("processing".equals(status)) return "支付处理中";
        if ("cancelled".equals(status) || "canceled".equals(status)) return "已取消";
        if ("failed".equals(status) || "payment_failed".equals(status)) return "充值失败";
        if ("expired".equals(status)) return "订单已过期";
        if ("refunded".equals(status)) return "已退款";
        if ("refund_pending".equals(status)) return "退款处理中";
        if ("partially_refunded".equals(status)) return "部分退款";
        if ("needs_reconciliation".equals(status)) return "需要核对 · 尚未确认到账";
        if ("pending_review".equals(status)) return "已提交 · 等待人工核款";
        if ("review_rejected".equals(status)) return "核款未通过 · 请勿重复转账";
        // Fallback for null or unrecognised statuses.
        return "等待服务端确认";
    }

    /**
     * True for statuses still awaiting a final outcome, including processing, refund,
     * reconciliation and manual review states.
     */
    static boolean pending(String status) {
        return "pending".equals(status) || "created".equals(status) || "checkout_open".equals(status) || "checkout_ready".equals(status) || "processing".equals(status) || "refund_pending".equals(status) || "needs_reconciliation".equals(status) || "pending_review".equals(status);
    }

    static String channelName(String channel) {
        if ("manual_qr".equals(channel)) return "转账收款码 · 人工核款";
        if ("wechat_native".equals(channel)) return "微信扫码";
        if ("wechat_h5".equals(channel)) return "微信支付";
        if ("alipay_precreate".equals(channel)) return "支付宝扫码";
        if ("alipay_wap".equals(channel)) return "支付宝";
        if ("stripe".equals(channel)) return "银行卡 · Stripe";
        return "支付渠道";
    }

    /**
     * Lists the same channels that channelName names individually.
     */
    static boolean supportedChannel(String channel) {
        return "manual_qr".equals(channel) || "wechat_native".equals(channel) || "wechat_h5".equals(channel) || "alipay_precreate".equals(channel) || "alipay_wap".equals(channel) || "stripe".equals(channel);
    }

    static boolean acceptRevision(long current, long incoming) {
        // Negative revisions are refused, and equal ones are accepted: with current 5, incoming 5
        // gives true and 4 gives false.
        return incoming >= 0 && incoming >= current;
    }
}
