/*
 * Answers client lookups by delegating to the Spring-injected Client repository and unwrapping its
 * Optional result; the method also carries the JvmOnPerf annotation from the jvmon exporter
 * library.
 */
package net.obnevex.examples.springjpaexample.service;

import net.obnevex.examples.springjpaexample.dal.ClientRepository;
import net.obnevex.examples.springjpaexample.entity.Client;
import net.obnevex.jvmon.exporter.JvmOnPerf;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ClientServiceImpl implements ClientService {

    @Autowired
    ClientRepository clientRepository;

    @Override
    @JvmOnPerf
    public Client findClientById(Integer id) {
        // null when no row has this id; a null id is rejected.
        return clientRepository.findById(id).orElse(null);
    }

}
