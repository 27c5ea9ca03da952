/*
 * Scales a view tree by one factor, passing it to ViewScaler for both axes so width and height
 * always change in the same proportion.
 */
package kr.co.sysavan.bodlebookiap;

import android.view.View;

import kr.co.sysavan.sspagree.ViewScaler;

/**
 * 디자인 단위로 만든 뷰 트리를 한 배율로 늘리거나 줄인다 (padding, 지정된 크기, margin, 글자 크기).
 * scaleSelf 가 false 이면 루트 뷰는 그대로 두고 자식들만 바꾼다.
 */
public class LayoutScaler {

    public static View scaleView(float scale, View view, boolean scaleSelf) {
        return ViewScaler.scaleView(scale, scale, view, scaleSelf);
    }
}
