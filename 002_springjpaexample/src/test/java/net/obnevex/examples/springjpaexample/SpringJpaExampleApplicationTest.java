package net.obnevex.examples.springjpaexample;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import net.obnevex.examples.springjpaexample.dal.ClientRepository;
import net.obnevex.examples.springjpaexample.entity.Client;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
@ExtendWith(OutputCaptureExtension.class)
class SpringJpaExampleApplicationTest {

    @Autowired
    MockMvc mvc;

    @Autowired
    ClientRepository repository;

    @Test
    void routesAnswerAndFindIsTimedByTheCustomLogger(CapturedOutput out) throws Exception {
        mvc.perform(get("/test")).andExpect(content().string("hello"));
        mvc.perform(get("/find")).andExpect(content().string("null"));
        assertThat(out.getOut()).containsPattern("\\[JvmOnPerfAspect\\] TIME=\\d+ METHOD=.*ClientServiceImpl:findClientById");

        repository.save(new Client(1, "Alice"));
        mvc.perform(get("/find")).andExpect(content().string("Client{id=1, name=Alice}"));
    }
}
