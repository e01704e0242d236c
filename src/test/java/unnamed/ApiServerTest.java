package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.example.yinleme.server.ReplacementServer;
import com.example.yinleme.zhuanzhuandashi.App;
import com.example.yinleme.zhuanzhuandashi.bean.FilesListBean;
import com.example.yinleme.zhuanzhuandashi.bean.BuyPackBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.HttpException;

/** The app's API against the replacement server: the file list, the phone code and billing rules. */
@RunWith(RobolectricTestRunner.class)
public class ApiServerTest {
    private final ApiClient.Api api = ApiClient.get();
    private String token;

    @Before
    public void setUp() {
        ReplacementServer.reset();
        token = ReplacementServer.token();
        App.getInstance().setToken(token);
    }

    private static List<String> names(FilesListBean bean) {
        List<String> names = new ArrayList<>();
        for (FilesListBean.Data.mData d : bean.getData().getData()) names.add(d.getNew_file_name());
        return names;
    }

    @Test
    public void fileListIsReadBackByPageSortOrderAndReadState() {
        String[][] files = {{"k1", "b.pdf", "300"}, {"k2", "a.pdf", "100"}, {"k3", "c.pdf", "200"}};
        for (String[] f : files) {
            api.addFileRecord(f[0], f[1], "local", "pdf2zip", f[2], "official", "dev", "info", "pkg").blockingFirst();
        }
        FilesListBean page1 = api.getFilesList("", "1", "2", "new_file_size", "desc", "", -1).blockingFirst();
        assertEquals("3", page1.getData().getTotal());
        assertEquals(Arrays.asList("b.pdf", "c.pdf"), names(page1));
        assertEquals(Arrays.asList("a.pdf"), names(api.getFilesList("", "2", "2", "new_file_size", "desc", "", -1).blockingFirst()));
        assertEquals(Arrays.asList("a.pdf", "b.pdf", "c.pdf"), names(api.getFilesList("", "1", "10", "new_file_name", "asc", "", -1).blockingFirst()));

        api.markFileRead("k2").blockingFirst();
        assertEquals(Arrays.asList("c.pdf", "b.pdf"), names(api.getFilesList("", "1", "10", "new_file_size", "asc", "", 0).blockingFirst()));
        assertEquals(3, api.getFileCount("dev", "pdf2zip", "1", "1", "0").blockingFirst().getData());

        App.getInstance().setToken("");
        try {
            api.getFilesList("", "1", "10", "", "", "", -1).blockingFirst();
            throw new AssertionError("a guest got a file list");
        } catch (HttpException e) {
            assertEquals(401, e.code()); // FilesListErrorMapper turns this into code 401
        }
    }

    @Test
    public void phoneIsBoundOnlyWithTheCodeSentToIt() {
        String phone = "13800000000";
        assertEquals(1, api.sendCode(phone, "bind").blockingFirst().getCode());
        String sent = ReplacementServer.sentCode(phone);
        String wrong = sent.equals("000000") ? "111111" : "000000";
        assertEquals(0, api.bindPhone(phone, wrong).blockingFirst().getCode());
        assertEquals(0, api.bindPhone("13900000000", sent).blockingFirst().getCode());
        assertEquals(1, api.bindPhone(phone, sent).blockingFirst().getCode());
        assertEquals(phone, api.getMyInfo(token).blockingFirst().getData().getMobile());
        assertEquals(0, api.bindPhone(phone, sent).blockingFirst().getCode()); // a code is used once
    }

    @Test
    public void aPurchaseIsNeverPaid() {
        BuyPackBean order = api.buyPack("12", "1", "alipay", "official", "", "1.0", token).blockingFirst();
        assertEquals(1, order.getCode());
        assertTrue(order.getData().toString().contains("out_trade_no="));
        assertFalse((Boolean) ReplacementServer.orders().get(0).get("paid"));
        assertEquals("0", api.getMyInfo(token).blockingFirst().getData().getIsvip());
        assertEquals(0, api.buyPack("99", "1", "alipay", "official", "", "1.0", token).blockingFirst().getCode());
    }
}
