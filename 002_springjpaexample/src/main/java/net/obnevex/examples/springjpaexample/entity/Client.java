package net.obnevex.examples.springjpaexample.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

/**
 * A client row; toString is what /find shows.
 */
@Entity
public class Client {
    @Id
    private Integer id;
    private String name;

    protected Client() {
    }

    public Client(Integer id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String toString() {
        return "Client{id=" + id + ", name=" + name + "}";
    }
}
