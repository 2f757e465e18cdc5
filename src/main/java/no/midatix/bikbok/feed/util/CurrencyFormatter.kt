package no.midatix.bikbok.feed.util

import java.text.DecimalFormat

class CurrencyFormatter {

    fun formatPrice(value: Float): String {
        // Grouping and decimal symbols follow the default locale; 1234.5 gives "1,234.50", 1234.0
        // gives "1,234.-".
        val df = DecimalFormat("#,##0.00")
        var price = df.format(value)

        // Whole amounts are shown with a trailing dash instead of "00"
        if (price.endsWith("00")) {
            price = price.dropLast(2) + "-"
        }

        return price
    }
}
