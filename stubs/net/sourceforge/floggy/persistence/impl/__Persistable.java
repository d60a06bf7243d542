// Stands in for Floggy 1.3's impl.__Persistable: the members Floggy's weaver gave each stored class.
package net.sourceforge.floggy.persistence.impl;

public interface __Persistable {
    int __getId();

    void __setId(int id);

    String getRecordStoreName();

    void __deserialize(byte[] buffer, boolean lazy) throws Exception;

    byte[] __serialize() throws Exception;

    void __delete() throws Exception;
}
