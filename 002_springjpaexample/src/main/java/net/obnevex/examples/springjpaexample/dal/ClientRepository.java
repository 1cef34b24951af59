/*
 * Spring Data generates CRUD access to Client entities, keyed by Integer id.
 */
package net.obnevex.examples.springjpaexample.dal;

import net.obnevex.examples.springjpaexample.entity.Client;

import org.springframework.data.repository.CrudRepository;

public interface ClientRepository extends CrudRepository<Client, Integer> {

}
