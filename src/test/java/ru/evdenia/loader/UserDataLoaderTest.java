/*
 * Stores an expired coupon, a still valid one and an SMS body that holds no coupon, then runs
 * UserDataLoader without a login. It checks that only the expired coupon leaves the live list,
 * with the valid one listed before the unreadable one. LnrUserDataLoader is then checked to end a
 * newly stored expired coupon the same way.
 */
package ru.evdenia.loader;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.evdenia.AppTestSupport;
import ru.evdenia.bean.Coupon;
import ru.evdenia.db.DatabaseManager;

@RunWith(RobolectricTestRunner.class)
public class UserDataLoaderTest {
    @Test
    public void loadWithoutLoginEndsOnlyExpiredCoupons() throws Exception {
        AppTestSupport.storeCoupon("1234567890123", "31.12.2020");
        Coupon valid = AppTestSupport.storeCoupon("9876543210987", "31.12.2099");
        Coupon unreadable = new Coupon(); // an SMS that is no coupon: it has no date to end it
        unreadable.setBody("Не купон");
        DatabaseManager.INSTANCE.create(unreadable, Coupon.class);

        UserDataLoader.run(null, false);

        List<Coupon> live = DatabaseManager.INSTANCE.getLiveCouponList();
        assertEquals(2, live.size());
        assertEquals(valid.getId(), live.get(0).getId());
        assertEquals(unreadable.getId(), live.get(1).getId());

        AppTestSupport.storeCoupon("5555566666777", "01.01.2021"); // the LNR user's loader does the same
        LnrUserDataLoader.run(null, false);
        // Still two: only the new expired coupon was ended, and the valid and unreadable ones stay
        // live.
        assertEquals(2, DatabaseManager.INSTANCE.getLiveCouponList().size());
    }
}
