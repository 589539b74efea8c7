/*
 * Builds a self-contained, printable, right-to-left HTML invoice from the figures of an issued
 * invoice. render first checks that paid plus due equals total and that the line totals add up to
 * total, splitting them into part and labor subtotals along the way. Only after that does it emit
 * the document. Line validates each row on construction, escape neutralises every caller-supplied
 * string, and money formats every number shown.
 */
package com.cyrivex.technician;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

final class InvoicePrintHtml {
    /**
     * Replaces the five HTML-significant characters, with & handled first so the ampersands of
     * later entities are not escaped again. null becomes an empty string.
     */
    static String escape(String value) {
        if (value == null) return "";
        return value.replace("&", "&amp;").replace("<", "&lt;")
            .replace(">", "&gt;").replace("\"", "&quot;")
            .replace("'", "&#39;");
    }

    /**
     * Formats a whole number with the fa-IR locale's integer format. It is used for quantities as
     * well as rial amounts.
     */
    static String money(long value) {
        return NumberFormat
            .getIntegerInstance(Locale.forLanguageTag("fa-IR"))
            .format(value);
    }

    static String render(String number, String status, String customer,
                         List<Line> lines, long total, long paid, long due) {
        // Rejects anything that is not a complete issued invoice: a blank number, no lines or more
        // than 1000, negative amounts, or paid + due not equal to total. For example, total 1000
        // with paid 400 and due 600 passes, but paid 500 with due 600 throws. addExact throws
        // ArithmeticException instead of wrapping on overflow.
        if (!"issued".equals(status) || number == null ||
                number.trim().isEmpty() || lines == null || lines.isEmpty() ||
                lines.size() > 1000 || total < 0 || paid < 0 || due < 0 ||
                Math.addExact(paid, due) != total) {
            throw new IllegalArgumentException(
                "Only valid issued customer invoices can be printed"
            );
        }
        // Each line adds to sum and to exactly one subtotal. Any kind other than "part" counts as
        // labor, and Line allows only "labor" as the other kind.
        long sum = 0;
        long partTotal = 0;
        long laborTotal = 0;
        for (Line line : lines) {
            sum = Math.addExact(sum, line.total);
            if ("part".equals(line.kind)) partTotal = Math.addExact(
                partTotal, line.total
            );
            else laborTotal = Math.addExact(laborTotal, line.total);
        }
        // For example, lines of 300 part and 700 labor give a sum of 1000, which must equal total.
        if (sum != total) {
            throw new IllegalArgumentException("Invoice total mismatch");
        }
        StringBuilder out = new StringBuilder(6500);
        // The Content-Security-Policy default-src 'none' blocks scripts, images and every other
        // load, leaving only inline styles. Setting thead to table-header-group repeats the column
        // headings on each printed page, and break-inside:avoid keeps rows and the totals box
        // whole. The invoice number sits in bdi so its characters keep their own direction inside
        // the right-to-left text.
        out.append("<!doctype html><html lang='fa' dir='rtl'>")
            .append("<head><meta charset='utf-8'>")
            .append("<meta http-equiv='Content-Security-Policy' ")
            .append("content=\"default-src 'none'; style-src ")
            .append("'unsafe-inline'\">")
            .append("<title>صورتحساب خدمات</title><style>")
            .append("@page{size:A4;margin:13mm}*{box-sizing:border-box}")
            .append("body{font-family:sans-serif;color:#0B2A4A;")
            .append("font-size:12px;line-height:1.75;margin:0}")
            .append("header{border-bottom:3px solid #009F95;")
            .append("padding:12px 0;margin-bottom:18px}")
            .append("h1{font-size:23px;margin:0}h2{font-size:15px;")
            .append("margin:6px 0;color:#155A9E}.meta{display:table;")
            .append("width:100%;margin-bottom:14px}.meta div{display:")
            .append("table-cell;width:50%;overflow-wrap:anywhere}")
            .append("table{width:100%;border-collapse:collapse;table-layout:fixed}")
            .append("thead{display:table-header-group}th{background:")
            .append("#e8f0f8;color:#0B2A4A}th,td{border-bottom:1px solid #d3dee8;")
            .append("padding:8px 5px;text-align:right;overflow-wrap:anywhere}")
            .append("tr{break-inside:avoid;page-break-inside:avoid}")
            .append("td.num,th.num{text-align:left;font-variant-numeric:")
            .append("tabular-nums}td.kind{font-size:10px;color:#40576d}")
            .append(".totals{margin-top:16px;border:1px solid #b9d1db;")
            .append("padding:12px;break-inside:avoid;page-break-inside:avoid}")
            .append(".total{font-weight:bold;font-size:17px;color:#007570}")
            .append(".note{font-size:10px;color:#40576d;margin-top:12px}")
            .append("bdi{unicode-bidi:isolate}</style></head><body>")
            .append("<header><h2>شرکت خدمات نمونه</h2>")
            .append("<h1>صورتحساب کالا و خدمات</h1></header>")
            .append("<section class='meta'><div>مشتری: <strong>")
            .append(escape(customer)).append("</strong></div><div>")
            .append("شماره: <bdi>").append(escape(number))
            .append("</bdi><br>وضعیت: صادر شده</div></section>")
            .append("<table><thead><tr><th style='width:37%'>شرح</th>")
            .append("<th style='width:12%'>نوع</th><th class='num' ")
            .append("style='width:9%'>تعداد</th><th class='num' ")
            .append("style='width:21%'>مبلغ واحد</th><th class='num' ")
            .append("style='width:21%'>مبلغ کل</th></tr></thead><tbody>");
        // Emits one row per line in input order. Titles are escaped, and the kind label is picked
        // from the two allowed kinds.
        for (Line line : lines) {
            out.append("<tr><td>").append(escape(line.title))
                .append("</td><td class='kind'>")
                .append("part".equals(line.kind) ? "کالا" : "خدمت")
                .append("</td><td class='num'>")
                .append(money(line.qty)).append("</td><td class='num'>")
                .append(money(line.unitPrice)).append("</td><td class='num'>")
                .append(money(line.total)).append("</td></tr>");
        }
        // Shows the computed part and labor subtotals next to the validated total, paid and due
        // amounts. The closing note says amounts are in rials and that the page is not a payment
        // receipt or tax invoice.
        out.append("</tbody></table>")
            .append("<section class='totals'>جمع کالا: ")
            .append(money(partTotal)).append(" ریال<br>جمع خدمات: ")
            .append(money(laborTotal))
            .append(" ریال<br><span class='total'>جمع صورتحساب: ")
            .append(money(total)).append(" ریال</span><br>پرداخت ثبت\u200cشده: ")
            .append(money(paid)).append(" ریال<br>مانده مشتری: ")
            .append(money(due)).append(" ریال</section>")
            .append("<p class='note'>تمام مبالغ به ریال است. این نسخه نمایشی ")
            .append("صورتحساب ثبت\u200cشده است؛ سند دریافت وجه یا صورتحساب ")
            .append("مالیاتی نیست.</p></body></html>");
        return out.toString();
    }

    /**
     * One invoice row. Construction fails unless qty is positive, unitPrice and total are
     * non-negative, total equals qty × unitPrice exactly (3 × 250 must give 750), and kind is
     * "part" or "labor".
     */
    static final class Line {
        final String title;
        final String kind;
        final long qty;
        final long unitPrice;
        final long total;

        Line(String title, String kind, long qty, long unitPrice, long total) {
            // multiplyExact throws ArithmeticException on overflow rather than comparing a wrapped
            // product.
            if (title == null || qty <= 0 || unitPrice < 0 || total < 0 ||
                    Math.multiplyExact(qty, unitPrice) != total) {
                throw new IllegalArgumentException("Invalid invoice line");
            }
            if (!"part".equals(kind) && !"labor".equals(kind)) {
                throw new IllegalArgumentException(
                    "Unsupported invoice line"
                );
            }
            this.title = title;
            this.kind = kind;
            this.qty = qty;
            this.unitPrice = unitPrice;
            this.total = total;
        }
    }
}
