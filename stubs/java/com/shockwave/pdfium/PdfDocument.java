// Stand-in for pdfium-android's com.shockwave.pdfium.PdfDocument (only its Link: a URI or a destination page).
package com.shockwave.pdfium;

public class PdfDocument {
    public static class Link {
        private final Integer destPageIdx;
        private final String uri;

        public Link(Integer destPageIdx, String uri) {
            this.destPageIdx = destPageIdx;
            this.uri = uri;
        }

        public Integer getDestPageIdx() {
            return destPageIdx;
        }

        public String getUri() {
            return uri;
        }
    }
}
