/*
 * Shows one transaction's date, service, amount, discount, prices and bonus. The caller fills
 * these values through the setters before the view is created. onCreateView copies them into the
 * views and reveals the discount and bonus sections only for certain discount type and scheme
 * codes. The values live only in instance fields, not in arguments or saved state, so each
 * instance shows only what was set on that same instance.
 */
package ru.evdenia.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ru.evdenia.R;
import ru.evdenia.textcontains.TextViewBase;

public class PageLnrTransaction extends Fragment {

    private String amount;
    private String discount;
    private String priceWithoutDiscount;
    private String discountedPrice;
    private String bonus;
    private String date;
    private String serviceName;
    private LinearLayout bonusLayout;
    private LinearLayout discountLayout;
    private String discountType;
    /**
     * Defaults to 0 when never set, which matches none of the codes that reveal the bonus section.
     */
    private int schemeId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.page_lnr_transaction, container, false);
        // These local views share names with the fields; the "this." prefix below reads the field
        // values.
        TextViewBase date = (TextViewBase) root.findViewById(R.id.plt_date);
        TextViewBase serviceName = (TextViewBase) root.findViewById(R.id.plt_service);
        TextViewBase amount = (TextViewBase) root.findViewById(R.id.plt_amount);
        TextViewBase discount = (TextViewBase) root.findViewById(R.id.plt_discount);
        TextViewBase priceWithoutDiscount = (TextViewBase) root.findViewById(R.id.plt_priceWithoutDiscount);
        TextViewBase discountedPrice = (TextViewBase) root.findViewById(R.id.plt_discountedPrice);
        TextViewBase bonus = (TextViewBase) root.findViewById(R.id.plt_acruedBonus);
        bonusLayout = (LinearLayout) root.findViewById(R.id.plt_acruedBonusLayout);
        discountLayout = (LinearLayout) root.findViewById(R.id.plt_discountLayout);
        date.setText(this.date);
        serviceName.setText(this.serviceName);
        amount.setText(this.amount);
        discount.setText(this.discount);
        priceWithoutDiscount.setText(this.priceWithoutDiscount);
        discountedPrice.setText(this.discountedPrice);
        bonus.setText(this.bonus);
        // setDiscountType must be called before the view is built, because a null discountType
        // throws NullPointerException here. Types "0" and "5" reveal the discount section; other
        // values leave it as the layout defines it.
        if (discountType.equals("0") || discountType.equals("5")) {
            discountLayout.setVisibility(View.VISIBLE);
        }
        // Schemes 2, 3 and 7 reveal the bonus section; any other value leaves it as the layout
        // defines it.
        if (schemeId == 2 || schemeId == 3 || schemeId == 7) {
            bonusLayout.setVisibility(View.VISIBLE);
        }
        return root;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public void setPriceWithoutDiscount(String priceWithoutDiscount) {
        this.priceWithoutDiscount = priceWithoutDiscount;
    }

    public void setDiscountedPrice(String discountedPrice) {
        this.discountedPrice = discountedPrice;
    }

    public void setBonus(String bonus) {
        this.bonus = bonus;
    }

    public void setDiscountType(String discountType) {
        this.discountType = discountType;
    }

    public void setSchemeId(int schemeId) {
        this.schemeId = schemeId;
    }

}
