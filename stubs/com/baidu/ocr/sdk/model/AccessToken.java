/* Stand-in for the OCR SDK, a cloud service behind a licence that no registry serves: its licence side always refuses. */
package com.baidu.ocr.sdk.model;

public class AccessToken {
    private String accessToken;

    public String getAccessToken() {
        // Always null here, as nothing sets the field; the SDK's token holds the granted string.
        return accessToken;
    }
}
