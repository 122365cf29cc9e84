/*
 * Serves the HTTP JSON source for the intake test: it returns 200 with one order record only when
 * Authorization is exactly "Bearer " plus TOKEN and page is "1", and otherwise answers 401 with an
 * empty body.
 */
package cn.bririro.datagov.integration.batchingestion;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** The outside HTTP JSON API that BatchIngestionJobsTest's HTTP intake reads: one page of orders for the token. */
@RestController
public class TestFileApi {
    /**
     * The test writes this same value into the bearer secret file.
     */
    static final String TOKEN = "file-api-token";

    @GetMapping("/test-file-api/orders")
    public ResponseEntity<String> orders(@RequestHeader(value = "Authorization", required = false) String auth,
                                         @RequestParam(required = false) String page) {
        return ("Bearer " + TOKEN).equals(auth) && "1".equals(page)
                ? ResponseEntity.ok("{\"data\":[{\"id\":20,\"name\":\"Ed\",\"amount\":5.5}]}")
                : ResponseEntity.status(401).build();
    }
}
