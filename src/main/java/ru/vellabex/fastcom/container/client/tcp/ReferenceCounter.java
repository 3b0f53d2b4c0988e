/*
 * Shared-ownership contract: each addRef must be matched by one release.
 */
package ru.vellabex.fastcom.container.client.tcp;

public interface ReferenceCounter {
    void addRef();
    void release() throws Exception;
}
