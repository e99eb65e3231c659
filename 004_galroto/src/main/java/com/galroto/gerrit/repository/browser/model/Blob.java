/*
 * Holds one Git blob for JSON or XML output, with sha, size, encoding, transfer encoding, data and
 * a links object, and with _type set to "blob" by the constructor.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Blob {

    public static final String TYPE = "blob";

    private String sha;
    private int size;
    private String encoding;
    private String transferEncoding;
    private String data;
    private String _type;
    private Links _links;

    /**
     * Sets _type so every new blob reports "blob" without the caller doing it.
     */
    public Blob() {
        this.set_type(TYPE);
    }

    public String getSha() {
        return sha;
    }

    public void setSha(String sha) {
        this.sha = sha;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getTransferEncoding() {
        return transferEncoding;
    }

    public void setTransferEncoding(String transferEncoding) {
        this.transferEncoding = transferEncoding;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String get_type() {
        return _type;
    }

    public void set_type(String _type) {
        this._type = _type;
    }

    /**
     * Creates an empty Links on first use so callers can add links without a null check; because
     * the getter never returns null, a serializer reading through it always emits _links even
     * though NON_NULL drops null fields.
     */
    public Links get_links() {
        if (_links == null) {
            _links = new Links();
        }
        return _links;
    }

    public void set_links(Links _links) {
        this._links = _links;
    }
}
