/*
 * Serves two HTTP endpoints that write their returned strings directly as the response body: a
 * fixed greeting, and client 1 looked up through ClientService.
 */
package net.obnevex.examples.springjpaexample.web;

import net.obnevex.examples.springjpaexample.service.ClientService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class ClientController {

    @Autowired
    ClientService svc;

    @RequestMapping("/test")
    public @ResponseBody String test() {
        return "hello";
    }

    @RequestMapping("/find")
    public @ResponseBody String find() {
        // A missing client yields the text null, since String.valueOf accepts null.
        return String.valueOf(svc.findClientById(1));
    }
}
