/*
 * Looks up a card-type name in a fixed table and checks whether its position is listed as
 * domestic; checkCardIsDomesticCard chains both steps. Both tables are instance fields, so callers
 * need a CardUtils object.
 */
package com.ps.mpos.lib.util;

import android.text.TextUtils;

public class CardUtils {

    final int[] DOMESTIC_CARD = {9, 10, 11, 12, 13, 19, 20, 21, 22, 23};

    final String[] cardType = {
            "VISA",
            "MASTERCARD",
            "AMERICAN EXPRESS",
            "JCB",
            "DCI", "DCI", "DCI",
            "DISCOVER", "DISCOVER",
            "VIETINBANK", "VIETINBANK", "GIFTCARD", "VIETINBANK", "VINASUN",
            "UNION PAY", "UNION PAY", "UNION PAY", "UNION PAY", "UNION PAY",
            "BANKNET", "BANKNET",
            "VCB",
            "VIB",
            "VNPT",
    };

    public int getValueOfCard(String cardType) {
        if (TextUtils.isEmpty(cardType)) {
            return -1;
        }

        cardType = cardType.toUpperCase();

        for (int i = 0; i < this.cardType.length; i++) {
            // Returns the first match, so a repeated name, such as the one at positions 4 to 6,
            // always yields 4.
            if (cardType.equals(this.cardType[i])) {
                return i;
            }
        }

        return -1;
    }

    public boolean isDomesticCard(int value) {
        for (int i = 0; i < DOMESTIC_CARD.length; i++) {
            if (value == DOMESTIC_CARD[i]) {
                return true;
            }
        }

        return false;
    }

    /**
     * Empty or unknown names give -1, which is not in DOMESTIC_CARD, so they count as not
     * domestic.
     */
    public boolean checkCardIsDomesticCard(String cardType) {
        int value = getValueOfCard(cardType);
        return isDomesticCard(value);
    }

}
