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

        UserDataLoader.run(null, false);

        List<Coupon> live = DatabaseManager.INSTANCE.getLiveCouponList();
        assertEquals(1, live.size());
        assertEquals(valid.getId(), live.get(0).getId());
    }
}
