/*
 * Declares the single-Client lookup by id that the web controller calls.
 */
package net.obnevex.examples.springjpaexample.service;

import net.obnevex.examples.springjpaexample.entity.Client;

public interface ClientService {
    public Client findClientById(Integer id);
}
