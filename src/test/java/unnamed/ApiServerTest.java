/*
 * Robolectric test of the app's API client against the replacement server. Three file records are
 * added, and the file list is then read back by page, by sort field and order, and by read state,
 * followed by the file count. A call made with an empty token must be refused with HTTP 401.
 * Before each test, setUp resets the server and puts a new token into App, so records from one
 * test do not reach the next.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import com.example.yinleme.server.ReplacementServer;
import com.example.yinleme.zhuanzhuandashi.App;
import com.example.yinleme.zhuanzhuandashi.bean.FilesListBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.HttpException;

/** The app's API against the replacement server: the file list read back. */
@RunWith(RobolectricTestRunner.class)
public class ApiServerTest {
    /**
     * One API client per test instance; it sends whatever token App holds at the time of each
     * call, which is why clearing the token later changes the answer.
     */
    private final ApiClient.Api api = ApiClient.get();
    private String token;

    @Before
    public void setUp() {
        ReplacementServer.reset();
        token = ReplacementServer.token();
        // Every call below is made as the user this token belongs to, until the token is cleared
        // near the end.
        App.getInstance().setToken(token);
    }

    /**
     * The names come back in page order, so the list assertions check sorting as well as contents.
     */
    private static List<String> names(FilesListBean bean) {
        List<String> names = new ArrayList<>();
        for (FilesListBean.Data.FileRecord d : bean.getData().getData()) names.add(d.getNew_file_name());
        return names;
    }

    @Test
    public void fileListIsReadBackByPageSortOrderAndReadState() {
        // Each row is key, name and size. The sizes 300, 100 and 200 make the size-descending
        // order (b, c, a) differ from the name-ascending order (a, b, c).
        String[][] files = {{"k1", "b.pdf", "300"}, {"k2", "a.pdf", "100"}, {"k3", "c.pdf", "200"}};
        for (String[] f : files) {
            api.addFileRecord(f[0], f[1], "local", "pdf2zip", f[2], "official", "dev", "info", "pkg").blockingFirst();
        }
        // Page "1" of size "2", sorted by size descending, gives b(300) and c(200). The total
        // still counts all three records, and page "2" holds only a(100).
        FilesListBean page1 = api.getFilesList("", "1", "2", "new_file_size", "desc", "", -1).blockingFirst();
        assertEquals("3", page1.getData().getTotal());
        assertEquals(Arrays.asList("b.pdf", "c.pdf"), names(page1));
        assertEquals(Arrays.asList("a.pdf"), names(api.getFilesList("", "2", "2", "new_file_size", "desc", "", -1).blockingFirst()));
        assertEquals(Arrays.asList("a.pdf", "b.pdf", "c.pdf"), names(api.getFilesList("", "1", "10", "new_file_name", "asc", "", -1).blockingFirst()));

        api.markFileRead("k2").blockingFirst();
        // After k2 (a.pdf) is marked read, read state 0 leaves out a.pdf, while -1 above returned
        // all three. The two left, sorted by size ascending, are c(200) then b(300).
        assertEquals(Arrays.asList("c.pdf", "b.pdf"), names(api.getFilesList("", "1", "10", "new_file_size", "asc", "", 0).blockingFirst()));
        // With these arguments the count stays 3 even though one record is now read.
        assertEquals(3, api.getFileCount("dev", "pdf2zip", "1", "1", "0").blockingFirst().getData());

        App.getInstance().setToken("");
        try {
            // The empty token makes this a guest call; blockingFirst rethrows the HttpException
            // for the non-2xx reply, so reaching the next line means the list was served.
            api.getFilesList("", "1", "10", "", "", "", -1).blockingFirst();
            throw new AssertionError("a guest got a file list");
        } catch (HttpException e) {
            assertEquals(401, e.code()); // FilesListErrorMapper turns this into code 401
        }
    }
}
