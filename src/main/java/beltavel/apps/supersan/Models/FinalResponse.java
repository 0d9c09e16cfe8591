package beltavel.apps.supersan.Models;

// Lo que Gson escribe de vuelta al cliente: {"response":"..."}
public class FinalResponse {
    private String response;

    public FinalResponse(String response) {
        this.response = response;
    }
}
