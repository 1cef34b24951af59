package net.obnevex.examples.springjpaexample.service;

import net.obnevex.examples.springjpaexample.dal.ClientRepository;
import net.obnevex.examples.springjpaexample.entity.Client;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ClientServiceImpl implements ClientService {

    @Autowired
    ClientRepository clientRepository;

    @Override
    public Client findClientById(Integer id) {
        // findOne returns null when no row has this id and rejects a null id.
        return clientRepository.findOne(id);
    }

}
