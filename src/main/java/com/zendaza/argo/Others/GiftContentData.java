/*
 * Maps eight gift constants to drawable resources. GiftContentAnim holds an animation drawable and
 * derives a matching sizer drawable from it. GiftContentThumb holds a thumbnail drawable and turns
 * a constant name into a position. getGiftList builds the selectable gift list. The constant names
 * are the shared key: getGiftList stores them as strings, and getPosition matches such strings
 * back against the thumbnail constants.
 */
package com.zendaza.argo.Others;

import com.zendaza.argo.Model.FilterItemElement;
import com.zendaza.argo.R;

import java.util.ArrayList;

public class GiftContentData {

    public enum GiftContentAnim {
      T0000010(R.drawable.t0000010),
      T0000030(R.drawable.t0000030),
      T0000050(R.drawable.t0000050),
      T0000100(R.drawable.t0000100),
      T0000200(R.drawable.t0000200),
      T0000500(R.drawable.t0000500),
      T0001000(R.drawable.t0001000),
      T0003000(R.drawable.t0003000);

      /**
       * Resource id supplied by each constant; getSizerId switches on this value rather than on
       * the enum constant itself.
       */
      private int id;
      GiftContentAnim(int id){
          this.id = id;
      }

        public int getDrawableId() {
            return id;
        }

        /**
         * Finds the sizer by comparing the stored drawable id with each animation resource, so
         * T0000050 yields t0000050_sizer; an id matching none of the eight cases returns 0.
         */
        public int getSizerId() {
            switch (getDrawableId()) {
                case R.drawable.t0000010:
                    return R.drawable.t0000010_sizer;
                case R.drawable.t0000030:
                    return R.drawable.t0000030_sizer;
                case R.drawable.t0000050:
                    return R.drawable.t0000050_sizer;
                case R.drawable.t0000100:
                    return R.drawable.t0000100_sizer;
                case R.drawable.t0000200:
                    return R.drawable.t0000200_sizer;
                case R.drawable.t0000500:
                    return R.drawable.t0000500_sizer;
                case R.drawable.t0001000:
                    return R.drawable.t0001000_sizer;
                case R.drawable.t0003000:
                    return R.drawable.t0003000_sizer;
                default:
                    return 0;
            }
        }
    }

    public enum GiftContentThumb {
        T0000010(R.drawable.t0000010_thumb),
        T0000030(R.drawable.t0000030_thumb),
        T0000050(R.drawable.t0000050_thumb),
        T0000100(R.drawable.t0000100_thumb),
        T0000200(R.drawable.t0000200_thumb),
        T0000500(R.drawable.t0000500_thumb),
        T0001000(R.drawable.t0001000_thumb),
        T0003000(R.drawable.t0003000_thumb);

        private int id;
        GiftContentThumb(int id){
            this.id = id;
        }

        public int getDrawableId() {
            return id;
        }

        /**
         * Ignores the constant it is called on and compares giftName with the eight names in
         * declaration order, giving a 1-based position: "T0000010" yields 1, "T0003000" yields 8,
         * and any other string yields 0. A null giftName throws NullPointerException.
         */
        public int getPosition(String giftName) {
            int index = 0;
            if (giftName.equals(T0000010.name())) {
                index = 1;
            } else if (giftName.equals(T0000030.name())) {
                index = 2;
            } else if (giftName.equals(T0000050.name())) {
                index = 3;
            } else if (giftName.equals(T0000100.name())) {
                index = 4;
            } else if (giftName.equals(T0000200.name())) {
                index = 5;
            } else if (giftName.equals(T0000500.name())) {
                index = 6;
            } else if (giftName.equals(T0001000.name())) {
                index = 7;
            } else if (giftName.equals(T0003000.name())) {
                index = 8;
            }
            return index;
        }
    }

    /**
     * Builds a new list on each call, in enum declaration order. toString is not overridden here,
     * so each element's first value is the constant name, the same string getPosition accepts; the
     * second value is the digit string written beside it.
     */
    public static ArrayList<FilterItemElement> getGiftList() {
        ArrayList<FilterItemElement> gifts = new ArrayList<>();
        gifts.add(new FilterItemElement(GiftContentAnim.T0000010.toString(), "10"));
        gifts.add(new FilterItemElement(GiftContentAnim.T0000030.toString(), "30"));
        gifts.add(new FilterItemElement(GiftContentAnim.T0000050.toString(), "50"));
        gifts.add(new FilterItemElement(GiftContentAnim.T0000100.toString(), "100"));
        gifts.add(new FilterItemElement(GiftContentAnim.T0000200.toString(), "200"));
        gifts.add(new FilterItemElement(GiftContentAnim.T0000500.toString(), "500"));
        gifts.add(new FilterItemElement(GiftContentAnim.T0001000.toString(), "1000"));
        gifts.add(new FilterItemElement(GiftContentAnim.T0003000.toString(), "3000"));
        return gifts;

    }
}
